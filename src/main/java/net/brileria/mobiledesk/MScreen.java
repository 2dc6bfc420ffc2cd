package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.brileria.mobiledesk.MCanvas.MButtonBar;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * La classe rappresenta la parte grafica del cellulare con menu in alto, schermo nel mezzo e barra dei bottoni in basso.
 * 
 */
public class MScreen {

    /** Numero massimo di righe utilizzate dal client in modalità normale (non SPRIX). */
    public static int MAX_ROWS = 25;
    /** Numero massimo di colonne utilizzate dal client in modalità normale (non SPRIX). */
    public static int MAX_COLUMNS = 80;
    /** Numero massimo di righe utilizzate dal client quando è attiva la modalità SPRIX. */
    public static final int MAX_ROWS_SPRIX_MODE = MAX_ROWS;
    /** Numero massimo di colonne utilizzate dal client quando è attiva la modalità SPRIX. */
    public static final int MAX_COLUMNS_SPRIX_MODE = MAX_COLUMNS;
    /** Numero massimo di righe utilizzate dal client da quando appare la pulsantiera quando è attiva la modalità <i>Pulsanti con scheda su una colonna</i>. */
    public static int MAX_ROWS_PULSANTIERA_MAGIC = 8;
    /** Numero massimo di colonne utilizzate dal client da quando appare la pulsantiera quando è attiva la modalità <i>Pulsanti con scheda su distinte colonne</i>. */
    public static int MAX_COLUMNS_PULSANTIERA_LATERALE = MAX_COLUMNS - 55;
    /** True se <i>Area tastiere fissa</i> è attivata. */
    public static boolean AREA_TASTIERE_FISSA = false;
    /** True se attivata una delle modalità <i>Pulsanti con scheda su una colonna</i> o <i>Pulsanti con scheda su distinte colonne</i>. */
    public static boolean PULSANTI_SCHEDA_SU_UNA_COLONNA = false;
    /** True se attivata la modalità <i>Pulsanti con scheda su distinte colonne</i>. */
    public static boolean PULSANTI_SCHEDA_DENTRO_FINESTRA = false;
    /** Larghezza di una cella con il font usato da MOBILEDESK. E' calcolata nella funzione {@link #calculateCells()}. */
    public static int cellWidth;
    /** Altezza di una cella con il font usato da MOBILEDESK. E' calcolata nella funzione {@link #calculateCells()}. */
    public static int cellHeight;
    /** Leading tra i caratteri del font usato da MOBILEDESK.<br>
     * E' calcolata nella funzione {@link #calculateCells()}. */
    public static int leading;
    /** Coordinata verticale delle celle. E' calcolata nella funzione {@link #calculateCells()}. */
    public static int row[];
    /** Coordinata orizzontale delle celle. E' calcolata nella funzione {@link #calculateCells()}. */
    public static int column[];
    /** La dimensione minima di default del font usato da MOBILEDESK. */
    public static int FONT_SIZE_MIN_DEFAULT = 0;
    /** La dimensione minima del font usato da MOBILEDESK. Il valore iniziale è preso da {@link #FONT_SIZE_MIN_DEFAULT}. */
    public static int FONT_SIZE_MIN_AUTO = FONT_SIZE_MIN_DEFAULT;
    /** La dimensione minima ammessa per il font usato da MOBILEDESK. Il valore
     * iniziale è preso da {@link #FONT_SIZE_MIN_DEFAULT} */
    public static int FONT_SIZE_MIN = FONT_SIZE_MIN_DEFAULT;
    /** Indica di aprire l'applicazione centrata sulla finestra e usare nel calcolo le prime tre righe. */
    public static final int INI_WINDOWOPENPOSITION_CENTER_USING_FIRST3ROWS = 2;
    /** Indica di aprire l'applicazione centrata sulla finestra e NON usare nel calcolo le prime tre righe. */
    public static final int INI_WINDOWOPENPOSITION_CENTER_NOT_USING_FIRST3ROWS = 1;
    /** Indica di aprire l'applicazione in modo che l'origine sia 0,0. */
    public static final int INI_WINDOWOPENPOSITION_ORIGIN = 3;
    /** Indica di aprire l'applicazione con la posizione predefinita. */
    public static final int INI_WINDOWOPENPOSITION_DEFAULT = 0;
    /** Modalità di apertura dell'applicazione. Default è {@link #INI_WINDOWOPENPOSITION_DEFAULT}.
     * @see #INI_WINDOWOPENPOSITION_CENTER_NOT_USING_FIRST3ROWS le possibilità. */
    public static int WINDOW_OPEN_POSITION = INI_WINDOWOPENPOSITION_DEFAULT;
    /** Se true, cambia l'origine in base alla posizione del cursore. Default<br>
     * True. */
    public static boolean CHANGE_ORIGIN_BY_CARET_POSITION = true;
    /** Abilita l'invio di tasti tramite movimenti del dito sullo schermo. Default<br> True: invia tasti. */
    public static boolean SEND_KEY_BY_GESTURE = true;
    /** Abilita la visualizzazione del cursore anche quando non c'è nessun campo attivo. Default<br> False: non visualizza il cursore. */
    public static boolean SHOW_CARET_ALWAYS = false;
    /** La dimensione massima di default del font usato da MOBILEDESK. */
    public static int FONT_SIZE_MAX_DEFAULT = 0;
    /** La dimensione massima del font usato da MOBILEDESK. */
    public static int FONT_SIZE_MAX = 0;

    /** Id dell'elemento che contiene l'id per inviare la risposta. */
    private static String MXWEBAPP_prefissoRispostaConId = "prefissoRispostaConId";
    /** Id per indicare se è il primo parametro. */
    private static String MXWEBAPP_isFirstJsonMsg = "isFirstJsonMsg";
    /** Id per la parte del messaggio fino al prossimo send. */
    private static String MXWEBAPP_jsonMsg = "jsonMsg";

    /** Struttura interna con gli annunci da mostrare nella versione con annunci. */
    private static MxAD ad = null;
    /** Struttura interna con il menu di launch con grafica a piastrelle. */
    private static MxTileMenu tileMenu = null;

    /** Layout contenente finestra (canvas) e pulsantiere. */
    private static FrameLayout layout;
    /** Contiene la finestra. */
    private static MCanvas canvas;
    /** Pulsantiera verticale (pulsantiera normale). */
    private static MButtonBar buttonView;
    /** Pulsantiera laterale (diventa visibile nell'orientamento orizzontale). */
    private static MButtonBar rightButtonView;
    /** Pulsantiera completa. */
    private static MButtonBar completeButtonView;

    /** Pulsantiera corrispondente a <i>Pulsanti con scheda su una colonna</i>. */
    private static MButtonBar magicButtonView;

    /** Titoli delle finestre in alto. */
    private static TextView titleView;

    static {
        calculateCells();
    }

    /** In questa funzione vengono calcolate le dimensioni della cella con il font scelto dall'utente.<br>
     * Questa funzione può essere chiamata durante l'esecuzione per indicare di ridisegnare con le nuove dimensioni. */
    public static void calculateCells() {

        int oldCellWidth = cellWidth;
        int oldCellHeight = cellHeight;
        int oldLeading = leading;
        int oldCellWithLeading = oldCellHeight + oldLeading;
        cellHeight = MFont.getReferenceFontHeight();
        cellWidth = MFont.getReferenceFontWidth();
        leading = MFont.getReferenceFontExtraLeading();

        row = new int[getMaxRows() + 1];
        column = new int[getMaxColumns() + 1];

        for (int c = 0; c < row.length; c++)
            row[c] = (cellHeight) * c + leading * c;

        for (int c = 0; c < column.length; c++)
            column[c] = cellWidth * c;
    }

    /** Crea la struttura con il canvas, i bottoni in basso, i bottoni in disparte e la barra dei bottoni completa.
     * @return the canvas */
    public static MCanvas createCanvas() {
        layout = new MFrameLayout(MobileDeskActivity.getStaticApplicationContext());
        layout.setVisibility(View.INVISIBLE);

        canvas = new MCanvas();

        buttonView = new MButtonBar(MobileDeskActivity.getStaticApplicationContext());
        buttonView.setShowButtonsNotInPad(false);
        buttonView.setName("Inferiore");
        buttonView.setSizeChangedListener(new MButtonBar.MButtonBarSizeChangedListener() {

            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                canvas.zoomToWindow();
            }
        });
        rightButtonView = new MButtonBar(MobileDeskActivity.getStaticApplicationContext());
        rightButtonView.setShowButtonsNotInPad(false);
        rightButtonView.setName("Destra");
        completeButtonView = new MButtonBar(MobileDeskActivity.getStaticApplicationContext(), true);
        completeButtonView.setCloseOnButtonPressed(false);
        completeButtonView.setName("Completa");
        magicButtonView = new MButtonBar(MobileDeskActivity.getStaticApplicationContext(), true);
        magicButtonView.setCloseOnButtonPressed(true);
        magicButtonView.setName("Magic");

        // Finestra
        layout.addView(canvas);

        // Pulsantiera
        layoutButtonBar(buttonView);

        // Pulsantiera laterale
        layoutRightButtonBar(rightButtonView);

        // Pulsantiera completa
        int barHeight = MGlobal.buttonHeight;
        layoutCompleteButtonBar(completeButtonView, barHeight);
        layoutCompleteButtonBar(magicButtonView, barHeight);
        return canvas;
    }

    /** Chiude la pubblicità e resetta il controllo che gestisce gli annunci. */
    public static void destroyAd() {
        if (ad != null) {
            ad.destroy();
            MScreen.setAd(null);
        }
    }

    /** @param data Il document da trasformare
     * @param omitXmlDeclaration True se si deve tralasciare &lt;?xml version="1.0" encoding="UTF-8" ?&gt; nella prima riga
     * @return Una stringa con gli elementi del document ritornati in formato stringa. */
    private static String documentToXmlString(Document data, boolean omitXmlDeclaration) {
        String res = "";

        try {
            // Create a transformer object
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // Sets omit the xml declaration at the top
            if (omitXmlDeclaration) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }

            // Create an XML source from your XML object
            DOMSource xmlSource = new DOMSource(data);

            // Creates a stream where the output will be written to
            StringWriter outStream = new StringWriter();

            // Converts the XMLSource to a stream using StreamResult
            transformer.transform(xmlSource, new StreamResult(outStream));

            res = outStream.getBuffer().toString();
        } catch (Exception ex) {
            MGlobal.writeLogAlways(ex);
        }

        return res;
    }

    /** Nasconde la WebApp in primo piano.
     * @param path Parametro passato a {@code hide} della WebApp. */
    public static void execCmdMxWebApp(int path) {
        MxWebApp mxWebApp = MxWebApp.getHandler().getMxWebAppForeground();
        if (mxWebApp != null) {
            mxWebApp.hide(path);
        }
    }

    /** @return La vista degli annunci in HTML */
    public static View getAdView() {
        return (ad != null) ? ad.getView() : null;
    }

    /** @return Il numero di bottoni di larghezza <i>buttonWidth</i> che stanno in orizzontale in <i>width</i>. */
    private static int getButtonNumberInHorizontal(int width, int buttonWidth) {
        return width / buttonWidth;
    }

    /** @return Il numero di bottoni di altezza <i>buttonHeight</i> che stanno in verticale in <i>height</i>. */
    private static int getButtonNumberInVertical(int height, int buttonHeight) {
        return height / buttonHeight;
    }

    /** @return La referenza alla pulsantiera normale. */
    public static MButtonBar getButtonView() {
        return buttonView;
    }

    /** @return La referenza alla finestra di MOBILEDESK. */
    public static MCanvas getCanvas() {
        return canvas;
    }

    /** @return Ritorna l'altezza corrente di una cella, non incluso il <i>Peso riga</i>. */
    public static int getCellHeight() {
        return cellHeight;
    }

    /** @return Ritorna l'altezza corrente di una cella, incluso il <i>Peso riga</i>. */
    public static int getCellHeightWithLeading() {
        return cellHeight + leading;
    }

    /** @return Ritorna l'altezza corrente di una cella, non includendo il <i>Peso riga</i>. */
    public static int getCellHeightWithoutLeading() {
        return cellHeight;
    }

    /** @return Ritorna il <i>Peso riga</i> della cella. */
    public static int getCellLeading() {
        return leading;
    }

    /** @return Ritorna la larghezza corrente di una cella. */
    public static int getCellWidth() {
        return cellWidth;
    }

    /** @return La referenza alla pulsantiera completa. */
    public static MButtonBar getCompleteButtonView() {
        return completeButtonView;
    }

    /** @return Il <code>layout</code> in cui si trova la finestra. */
    public static FrameLayout getLayout() {
        return layout;
    }

    /** @return La referenza alla pulsantiera <i>Pulsanti con scheda su una colonna</i>. */
    public static MButtonBar getMagicButtonView() {
        return magicButtonView;
    }

    /** @return Il numero di colonne del terminale tenendo conto anche di quando è visualizzato il numero di colonne della <i>Pulsantiera laterale</i>. */
    public static int getMaxColumns() {
        int maxColumns = MAX_COLUMNS;
        if (PULSANTI_SCHEDA_DENTRO_FINESTRA)
            maxColumns += MAX_COLUMNS_PULSANTIERA_LATERALE;
        return maxColumns;
    }

    /** @return Il numero di colonne massimo usato nello zoom a finestra in base alla modalità SPRIX attiva. */
    public static int getMaxColumnsForZoomToWindow() {
        int maxColumns = !MDefine.SPRIX_MODE ? getMaxColumns() : MAX_COLUMNS_SPRIX_MODE;
        return maxColumns;
    }

    /** @return Il numero massimo di colonne che compaiono nello schermo con la dimensione del carattere corrente. */
    public static int getMaxColumnsInScreen() {
        return getMaxColumnsInScreen(cellWidth);
    }

    /** @return Il numero massimo di colonne che compaiono nello schermo con font di dimensione <i>cellWidth</i>. */
    public static int getMaxColumnsInScreen(int cellWidth) {
        return MGlobal.screenWidth / cellWidth;
    }

    /** @return Il numero di colonne massimo visibile. */
    public static int getMaxColumnsVisible() {
        return getMaxColumnsForZoomToWindow();
    }

    /** @return Il numero di righe del terminale. */
    public static int getMaxRows() {
        return MAX_ROWS;
    }

    /** @return Il numero di righe massimo usato nello zoom a finestra in base alla modalità SPRIX attiva. */
    public static int getMaxRowsForZoomToWindow() {
        int maxRows = !MDefine.SPRIX_MODE ? getMaxRows() : MAX_ROWS_SPRIX_MODE;
        return maxRows;
    }

    /** @return Il numero massimo di righe che compaiono nello schermo con la dimensione del carattere corrente. */
    public static int getMaxRowsInScreen() {
        return getMaxRowsInScreen(cellHeight);
    }

    /** @return Il numero massimo di righe di caratteri di altezza <i>cellHeight</i> che compaiono nello schermo. */
    public static int getMaxRowsInScreen(int cellHeight) {
        return MGlobal.screenHeight / (leading + cellHeight);
    }

    /** @return Il numero di righe massimo visibile. */
    public static int getMaxRowsVisible() {
        return getMaxRowsForZoomToWindow();
    }

    /** @return La vista della WebApp in HTML */
    public static View getMxWebAppView() {
        MxWebApp mxWebApp = MxWebApp.getHandler().getMxWebAppForeground();
        return (mxWebApp != null) ? mxWebApp.getView() : null;
    }

    /** @return Il contenitore dei pulsanti di navigazione. */
    public static MCanvas.ButtonTableLayout getNavigatorView() {
        MCanvas.ButtonTableLayout navView;
        if (isRightButtonViewVisible()) {
            navView = getRightButtonView().getRightButtons();
        } else {

            navView = getButtonView().getRightButtons();
        }
        return navView;
    }

    /** @return La pulsantiera laterale. */
    public static MButtonBar getRightButtonView() {
        return rightButtonView;
    }

    /** @return La vista del menu a piastrelle, o <b>null</b> se non creato. */
    public static View getTileMenuView() {
        return (tileMenu != null) ? tileMenu.getView() : null;
    }

    /** Nasconde la WebApp (se in primo piano), ma non la chiude. */
    public static void hideMxWebApp() {
        MxWebApp mxWebApp = MxWebApp.getHandler().getMxWebAppForeground();
        if (mxWebApp != null) {
            mxWebApp.hide(null);
        }
    }

    /** @return <code>true</code> se il bypass per gli annunci è attivo. */
    public static boolean isAdBlockedByPass() {
        return (ad != null) ? ad.isBlockedByPass() : false;
    }

    /** @return <code>true</code> se sono attivi gli annunci. */
    public static boolean isAdOpened() {
        return ad != null;
    }

    /** @return <code>true</code> se la <i>Pulsantiera normale</i> è nascosta. */
    public static boolean isButtonViewGone() {
        return buttonView.getVisibility() == View.GONE;
    }

    /** @return <code>true</code> se la <i>Pulsantiera normale</i> è visibile. */
    public static boolean isButtonViewVisible() {
        return buttonView.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se la finestra è visibile. */
    public static boolean isCanvasVisible() {
        return canvas.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se la <i>Pulsantiera completa</i> chiude la pulsantiera dopo aver premuto un bottone. */
    public static boolean isCompleteButtonViewToCloseOnButtonPressed() {
        return completeButtonView.isCloseOnButtonPressedSet();
    }

    /** @return <code>true</code> se la <i>Pulsantiera completa</i> è visibile. */
    public static boolean isCompleteButtonViewVisible() {
        return completeButtonView.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se il prossimo messaggio di richiesta per la WebApp indicata da <i>args</i> è il primo di una sequenza. */
    public static boolean isFirstMxWebAppRequestMsg(MxWebApp.RequestArgs args) {
        return _isFirstMxWebAppMsg(args, false);
    }

    /** @return <code>true</code> se il prossimo messaggio di risposta per la WebApp indicata da <i>args</i> è il primo di una sequenza. */
    public static boolean isFirstMxWebAppResponseMsg(MxWebApp.ResponseArgs args) {
        return _isFirstMxWebAppMsg(args, true);
    }

    /** @return <code>true</code> se il client visualizza lo schermo in verticale. */
    public static boolean isLayoutVertical() {
        return MGlobal.screenWidth <= MGlobal.screenHeight;
    }

    /** @return <code>true</code> se il <i>layout</i> è visibile. Dentro <i>layout</i> c'è la <i>finestra</i> e le pulsantiere. */
    public static boolean isLayoutVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se la <i>Pulsantiera relativa a <i>Pulsanti con scheda su una colonna</i></i> è visibile. */
    public static boolean isMagicButtonViewVisible() {
        return magicButtonView.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se è visibile il <i>navigator</i>. */
    public static boolean isNavigatorViewVisible() {
        return isRightButtonViewVisible() && getRightButtonView().getRightButtons().getVisibility() == View.VISIBLE
                || isButtonViewVisible() && getButtonView().getRightButtons().getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se la <i>Pulsantiera laterale</i> è nascosta. */
    public static boolean isRightButtonViewGone() {
        return rightButtonView.getVisibility() == View.GONE;
    }

    /** @return <code>true</code> se la <i>Pulsantiera laterale</i> è visibile. */
    public static boolean isRightButtonViewVisible() {
        return rightButtonView.getVisibility() == View.VISIBLE;
    }

    /** @return <code>true</code> se il menu a piastrelle è aperto. */
    public static boolean isTileMenuOpened() {
        return (tileMenu != null) ? tileMenu.isOpened() : false;
    }

    /** @param mWindow La finestra di cui verificare lo stato.
     * @return <b>true</b> se la finestra <i>mWindow</i> è attiva. */
    public static boolean isWindowActive(MWindow mWindow) {
        return getCanvas().isWindowActive(mWindow);
    }

    /** @param mWindow La finestra di cui verificare lo stato.
     * @return <b>true</b> se la finestra <i>mWindow</i> è attiva, senza considerare la combo box aperta. */
    public static boolean isWindowBeforeComboBoxActive(MWindow mWindow) {
        return getCanvas().isWindowBeforeComboBoxActive(mWindow);
    }

    /** @param mWindow La finestra di cui verificare lo stato.
     * @return <b>true</b> se la finestra <i>mWindow</i> ha il fuoco, senza considerare la combo box aperta. */
    public static boolean isWindowBeforeComboBoxFocused(MWindow mWindow) {
        return getCanvas().isWindowBeforeComboBoxFocused(mWindow);
    }

    /** @param mWindow La finestra di cui verificare lo stato.
     * @return <b>true</b> se la finestra <i>mWindow</i> ha il fuoco. */
    public static boolean isWindowFocused(MWindow mWindow) {
        return getCanvas().isWindowFocused(mWindow);
    }

    /** Concatena una lista di stringhe in una stringa, con un separatore tra ogni pezzo.
     * @param list: ArrayList contenente un vettore di stringhe.
     * @param separator: Stringa che separa gli elementi della lista.
     * @return Una stringa con gli elementi della lista separati dal separator. */
    private static String joinArrayListToString(ArrayList list, String separator) {
        StringBuffer buffer = new StringBuffer();
        int listSize = list.size();
        for (int c = 0; c < listSize; c++) {
            Object s = list.get(c);
            if (c > 0)
                buffer.append(separator);
            buffer.append(s);
        }
        return buffer.toString();
    }

    /** Aggiorna la pulsantiera in basso in base all'orientamento dello schermo.
     * <ul>
     * <li>In verticale la pulsantiera ha tre righe e i pulsanti di navigazione a destra.
     * <li>In orizzontale la pulsantiera ha una sola riga.
     * </ul> */
    public static void layoutButtonBar(MButtonBar buttonBar) {
        boolean isVertical = isLayoutVertical();
        layoutButtonBar(buttonBar, isVertical);
    }

    /** Ridisegna la barra dei bottoni in base al parametro <i>isVertical</i>.
     * 
     * @param buttonBar La pulsantiera da disporre.
     * @param isVertical <b>true</b> per la disposizione verticale. */
    public static void layoutButtonBar(MButtonBar buttonBar, boolean isVertical) {
        int width, height;
        if (isVertical) {
            // Verticale
            width = MGlobal.screenWidth;
            int buttonHeightOnHorizontal = MGlobal.buttonHeight * 3;

            int buttonWidthOnVertical = MGlobal.buttonWidth * 3;
            int w = width - buttonWidthOnVertical;
            height = buttonHeightOnHorizontal;
            buttonBar.setDimension(width, height, w);
            int buttonWidthInVertical = MGlobal.getButtonLargeWidthInBottomBarInVertical();
            int nBottoniRiga = w / buttonWidthInVertical;
            buttonBar.setButtons(3, nBottoniRiga, 3, 3);

            buttonBar.setRightButton(1, 0, canvas.getButtonDescription(512));
            buttonBar.setRightButton(0, 1, canvas.getButtonDescription(514));
            buttonBar.setRightButton(2, 1, canvas.getButtonDescription(515));
            buttonBar.setRightButton(1, 2, canvas.getButtonDescription(513));

            buttonBar.setRightButton(0, 0, canvas.getButtonDescription(505));
            buttonBar.setRightButton(1, 1, canvas.getButtonDescription(501));
            buttonBar.setRightButton(2, 0, canvas.getButtonDescription(610));

            buttonBar.setRightButton(0, 2, canvas.getButtonDescription(-11));
            buttonBar.setRightButton(2, 2, canvas.getButtonDescription(-12));

            buttonBar.setRightOnTouchEvent(true);
            buttonBar.setRightButtonsAsKeyboardButtons();
            buttonBar.updateEnableStateForClientButtons();
        } else {
            // Orizzontale
            width = MGlobal.screenWidth;
            if (isRightButtonViewVisible())
                width -= getRightButtonView().getWidth();
            int buttonWidthOnVertical = MGlobal.buttonWidth * 0;
            int w = width - buttonWidthOnVertical;
            height = MGlobal.buttonHeight;
            buttonBar.setDimension(width, height, w);
            int nBottoniRiga = w / MGlobal.getButtonLargeWidthInBottomBarInVertical();
            buttonBar.setButtons(1, nBottoniRiga, 0, 0);
        }

        // Assegna il contenuto dei bottoni alla "pulsantiera".
        if (MGlobal.m_Canvas != null) {
            MGlobal.m_Canvas.enableButtonsOnButtonBar();
        }

        // Ridisegna effettivamente la "pulsantiera"
        if (buttonBar.getParent() == null) {
            FrameLayout.LayoutParams reLp = new FrameLayout.LayoutParams(width, height);
            reLp.gravity = Gravity.BOTTOM;
            layout.addView(buttonBar, reLp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonBar.getLayoutParams();
            if (lp != null) {
                if (MDefine.DEBUG_SCREEN_ROTATION) {
                    MGlobal.writeLogAlways("Pulsantiera " + buttonBar.getName() + " setLayoutParams(): " + lp.width + " x " + lp.height +
                            " -> " + width + " x " + height);
                }
                lp.width = width;
                lp.height = height;
                buttonBar.setLayoutParams(lp);
            }
        }
    }

    /** Disegna la pulsantiera completa in basso, in base all'orientamento dello schermo.
     * 
     * @param buttonBar La pulsantiera da disporre.
     * @param buttonHeight Altezza di un bottone. */
    public static void layoutCompleteButtonBar(MButtonBar buttonBar, int buttonHeight) {
        if (MGlobal.screenWidth > MGlobal.screenHeight)
            layoutCompleteButtonBar(buttonBar, buttonHeight, false);
        else
            layoutCompleteButtonBar(buttonBar, buttonHeight, true);
    }

    /** Disegna la pulsantiera completa in basso. Se il parametro <i>bVertical</i> è:
     * <ul>
     * <li><b>true</b>, disegna verticalmente
     * <li><b>false</b>, disegna orizzontalmente
     * </ul>
     * 
     * @param completeButtonView La pulsantiera da disporre.
     * @param buttonHeight Altezza di un bottone.
     * @param bVertical Orientamento. */
    private static void layoutCompleteButtonBar(MButtonBar completeButtonView, int buttonHeight, boolean bVertical) {
        int width;
        int height;
        if (bVertical) {
            // Verticale
            width = MGlobal.screenWidth;

            int staticWidth = getRightButtonView().getWidth();
            width -= staticWidth;

            int nBottoniColonna = getButtonNumberInVertical(MGlobal.screenHeight, buttonHeight);
            int buttonWidth = MGlobal.getButtonLargeWidthInCompleteButtonBarInVertical();
            int nBottoniRiga = getButtonNumberInHorizontal(width, buttonWidth);
            height = nBottoniColonna * buttonHeight;
            completeButtonView.setDimension(width, height, width);
            completeButtonView.setButtons(nBottoniColonna, nBottoniRiga, 0, 0);
        } else {
            // Orizzontale
            width = MGlobal.screenWidth;

            int staticWidth = getRightButtonView().getWidth();
            width -= staticWidth;

            int nBottoniColonna = getButtonNumberInVertical(MGlobal.screenHeight, buttonHeight);
            int buttonWidth = MGlobal.getButtonLargeWidthInCompleteButtonBarInHorizontal();
            int nBottoniRiga = getButtonNumberInHorizontal(width, buttonWidth);
            height = nBottoniColonna * buttonHeight;
            completeButtonView.setDimension(width, height, width);
            completeButtonView.setButtons(nBottoniColonna, nBottoniRiga, 0, 0);
        }

        // Crea i bottoni della pulsantiera
        if (MGlobal.m_Canvas != null) {
            if (completeButtonView.getVisibility() == View.VISIBLE) {
                completeButtonView.setVisibility(View.INVISIBLE); // Fa sparire la pulsantiera durante il ridimensionamento
                MGlobal.m_Canvas.createButtonsOnCompleteButtonBar();
            } else {
                MGlobal.m_Canvas.createButtonsOnCompleteButtonBar();
            }
        }

        // Ridisegna effettivamente la "pulsantiera"
        if (completeButtonView.getParent() == null) {
            FrameLayout.LayoutParams reLp = new FrameLayout.LayoutParams(width, height);
            reLp.gravity = Gravity.BOTTOM;
            completeButtonView.setVisibility(View.INVISIBLE);
            layout.addView(completeButtonView, reLp);
        } else {
            ViewGroup.LayoutParams lp = completeButtonView.getLayoutParams();
            if (lp != null) {
                lp.width = width;
                lp.height = height;
            }
        }
    }

    /** Aggiornamento dei bottoni della pulsantiera laterale sul lato destro dello schermo, con i pulsanti di navigazione in basso. */
    public static void layoutRightButtonBar(MButtonBar buttonView) {
        int buttonHeightOnHorizontal = MGlobal.buttonHeight * 3;

        int buttonHeightOnVertical = MGlobal.screenHeight;
        int h = buttonHeightOnVertical - buttonHeightOnHorizontal;
        int w = MGlobal.buttonWidth * 3;
        buttonView.setOrientation(LinearLayout.VERTICAL);
        buttonView.setDimensionVertical(w, buttonHeightOnVertical, h);

        int nBottoniColonna = MGlobal.buttonHeight;
        int nBottoniRiga = !MGlobal.isScreenSizeSmall() ? 2 : 1;
        buttonView.setButtons(Math.min(h / nBottoniColonna, 9), nBottoniRiga, 3, 3);

        buttonView.setRightButton(1, 0, canvas.getButtonDescription(512));
        buttonView.setRightButton(0, 1, canvas.getButtonDescription(514));
        buttonView.setRightButton(2, 1, canvas.getButtonDescription(515));
        buttonView.setRightButton(1, 2, canvas.getButtonDescription(513));

        buttonView.setRightButton(0, 0, canvas.getButtonDescription(505));
        buttonView.setRightButton(1, 1, canvas.getButtonDescription(501));
        buttonView.setRightButton(2, 0, canvas.getButtonDescription(610));

        buttonView.setRightButton(0, 2, canvas.getButtonDescription(-11));
        buttonView.setRightButton(2, 2, canvas.getButtonDescription(-12));

        buttonView.setRightOnTouchEvent(true);
        buttonView.setRightButtonsAsKeyboardButtons();
        buttonView.updateEnableStateForClientButtons();

        // Assegna il contenuto dei bottoni alla "pulsantiera"
        if (MGlobal.m_Canvas != null) {
            MGlobal.m_Canvas.enableButtonsOnButtonBar();
        }

        // Ridisegna effettivamente la "pulsantiera"
        if (buttonView.getParent() == null) {
            FrameLayout.LayoutParams reLp = new FrameLayout.LayoutParams(w, buttonHeightOnVertical);
            reLp.gravity = Gravity.RIGHT;
            layout.addView(buttonView, reLp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonView.getLayoutParams();
            if (lp != null) {
                if (MDefine.DEBUG_SCREEN_ROTATION) {
                    MGlobal.writeLogAlways("Pulsantiera " + buttonView.getName() + " setLayoutParams(): " + lp.width + " x " + lp.height +
                            " -> " + w + " x " + buttonHeightOnVertical);
                }
                lp.width = w;
                lp.height = buttonHeightOnVertical;
            }
        }
    }

    /** Old
     * 
     * @param buttonView */
    public static void layoutRightButtonBarOld(MButtonBar buttonView) {
        int w = MGlobal.getButtonLargeWidthInRightBarInHorizontal();
        int h = MGlobal.screenHeight - MGlobal.buttonHeight;
        buttonView.setDimension(w, h, w);

        int nButtons;
        if ((h % MGlobal.buttonHeight) == 0)
            nButtons = h / MGlobal.buttonHeight;
        else
            nButtons = h / MGlobal.buttonHeight + 1;
        buttonView.setButtons(nButtons, 1, 0, 0);

        // Assegna il contenuto dei bottoni alla "pulsantiera".
        if (MGlobal.m_Canvas != null) {
            MGlobal.m_Canvas.enableButtonsOnButtonBar();
        }

        // Ridisegna effettivamente la "pulsantiera"
        if (buttonView.getParent() == null) {
            FrameLayout.LayoutParams reLp = new FrameLayout.LayoutParams(w, h);
            reLp.gravity = Gravity.RIGHT;
            layout.addView(buttonView, reLp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonView.getLayoutParams();
            if (lp != null) {
                lp.width = w;
                lp.height = h;
            }
        }
    }

    /** Internal
     * 
     * @param level level
     * @return Stringa contenente <i>level</i> caratteri &lt;TAB&gt;. */
    private static String levelToSpaces(int level) {
        String result = "";
        for (int c = 0; c < level; c++) {
            result += "\t";
        }
        return result;
    }

    /** Punto di aggancio per il log dei comandi verso la WebApp; al momento non registra nulla.
     * @param commandName Nome del comando
     * @param args Argomenti del comando
     * @param text Testo del messaggio, può essere <b>null</b> */
    private static void logMxWebAppCommand(String commandName, Object args, String text) {
    }

    /** Inoltra alla WebApp una parte di messaggio di richiesta.
     * @param args Argomenti che identificano la WebApp.
     * @param sJsonMsg Parte del messaggio JSON.
     * @param bLast <b>true</b> se è l'ultima parte.
     * @param prefissoRispostaId Prefisso per la risposta.
     * @param dispatcher Dispatcher. */
    public static void notifyMxWebAppRequestMsg(MxWebApp.RequestArgs args, String sJsonMsg, boolean bLast, MIntBuffer prefissoRispostaId,
            MDispatcher dispatcher) {
        logMxWebAppCommand("notifyRequest", args, sJsonMsg);
        _notifyMxWebAppMsg(args, sJsonMsg, bLast, prefissoRispostaId, dispatcher);
    }

    /** Inoltra alla WebApp una parte di messaggio di risposta.
     * @param args Argomenti che identificano la WebApp.
     * @param sJsonMsg Parte del messaggio JSON.
     * @param bLast <b>true</b> se è l'ultima parte. */
    public static void notifyMxWebAppResponseMsg(MxWebApp.ResponseArgs args, String sJsonMsg, boolean bLast) {
        logMxWebAppCommand("notifyResponse", args, sJsonMsg);
        _notifyMxWebAppMsg(args, sJsonMsg, bLast, null, null);
    }

    /** Rilascia i riferimenti alle viste. */
    public static void releaseResources() {
        layout = null;
        canvas = null;
        buttonView = null;
        rightButtonView = null;
        completeButtonView = null;
        magicButtonView = null;
    }

    public static void resizeButtonBar() {
        MCanvas m_Canvas = MGlobal.m_Canvas;
    }

    /** Invia un tasto al menu a piastrelle, se presente. */
    public static void sendTileMenuMexalKey(int key) {
        MxTileMenu tileMenu = MScreen.tileMenu;
        if (tileMenu != null) {
            tileMenu.sendMexalKey(key);
        }
    }

    public static void setAd(MxAD ad) {
        MScreen.ad = ad;
    }

    /** Crea se necessario il menu a piastrelle, lo mostra e ne imposta il contenuto. */
    public static void setTileMenu(String sTileMenu, MIntBuffer buffer, MDispatcher dispatcher) {
        if (tileMenu == null) {
            tileMenu = new MxTileMenu(dispatcher, null);
            try {
                String s = MGlobal.m_Canvas.getWindow(0).getTitoloFinestraBaseToUnicode();
                if (s != null && s.length() > 0)
                    tileMenu.setTitlePass(s);
            } catch (Exception e) {
            }
        }
        MColor clrText = MColor.CLR_CVTIT_S;
        MColor clrBack = MColor.CLR_CVTIT_P;
        MColor clrBaseText = MColor.CLR_FBASE_CVTIT_S;
        MColor clrBaseBack = MColor.CLR_FBASE_CVTIT_P;
        tileMenu.setFrameColors(clrText, clrBack, clrText, clrBaseText, clrBaseBack);
        tileMenu.setColors();
        tileMenu.show();
        tileMenu.setTileMenu(sTileMenu, buffer);
    }

    /** Chiude la WebApp con l'id di sessione indicato, altrimenti quella trovata con l'id della WebApp.
     * @param args Argomenti passati dal server. */
    public static void closeMxWebApp(MxWebApp.CloseArgs args) {
        logMxWebAppCommand("close", args, null);

        MxWebApp mxWebApp = MxWebApp.getHandler().getMxWebApp(args.lIdSessione);
        if (mxWebApp == null) {
            mxWebApp = MxWebApp.getHandler().findMxWebApp(args.iIdWebApp, args.bWebAppBackground);
        }
        if (mxWebApp != null) {
            mxWebApp.setIsCloseFromServer();
            mxWebApp.forceClose();
        }
    }

    /** @return I componenti rosso, verde e blu del colore separati da spazi. */
    private static String colorToString(MColor color) {
        return color.getRed() + " " + color.getGreen() + " " + color.getBlue();
    }

    private static MxWebApp _getMxWebAppFromArgs(MxWebApp.ResponseRequestArgs args) {
        long lIdSessione = args.lIdSessione;
        return MxWebApp.getHandler().getMxWebApp(lIdSessione);
    }

    /** @return Una stringa XML con il thema applicato alla WebApp. */
    private static String _getThemeXMLTextForMxWebApp() {

        Document doc = xmlStringToDocument(MTheme.getThemeXmlStringLoaded());

        doc = xmlStringToDocument((doc != null) ? _transformXml(doc, _getTransformHashForMxWebApp()) : "");

        Node root = doc.getElementsByTagName("xml").item(0);

        String sFullVersion = "     80200".trim();

        Element compatibilita = doc.createElement("compatibilita");

        Attr attrib = doc.createAttribute("gest");
        attrib.setValue(sFullVersion);
        compatibilita.setAttributeNode(attrib);

        Element fonts = doc.createElement("fonts");
        appendNewLine(doc, fonts);
        appendTab(doc, fonts);

        Element aspetto = doc.createElement("aspetto");
        appendNewLine(doc, aspetto);
        appendTab(doc, aspetto);

        Element opzioni = doc.createElement("opzioni");
        appendNewLine(doc, opzioni);
        appendTab(doc, opzioni);

        appendTab(doc, root);
        root.appendChild(compatibilita);

        appendNewLine(doc, root);
        appendTab(doc, root);
        root.appendChild(fonts);

        appendNewLine(doc, root);
        appendTab(doc, root);
        root.appendChild(aspetto);

        appendNewLine(doc, root);
        appendTab(doc, root);
        root.appendChild(opzioni);

        appendNewLine(doc, root);

        String res = documentToXmlString(doc, true);

        return res;
    }

    /** @return La mappa di trasformazione per trasformare il thema prima di inviarlo alla WebApp. */
    private static HashMap _getTransformHashForMxWebApp() {
        HashMap transformMap = new HashMap();

        transformMap.put("/xml/thema/generale/finestra/CLR_TESTATA_FBASE_S", "");
        transformMap.put("/xml/thema/generale/finestra/CLR_TESTATA_FBASE_SEND", "");
        transformMap.put("/xml/thema/generale/finestra/CLR_BARRA_TASTI_ORIZZONTALE", "");
        transformMap.put("/xml/thema/generale/finestra/_CLR_DESC_TERM_P", "");
        transformMap.put("/xml/thema/generale/finestra/_CLR_DESC_TERM_S", "");
        transformMap.put("/xml/thema/generale/finestra/_CLR_FIRST_DIAMOND", "");
        transformMap.put("/xml/thema/generale/cstatusbar", "");
        transformMap.put("/xml/thema/generale/bottone4toolbar", "");
        transformMap.put("/xml/thema/generale/menu", "");
        transformMap.put("/xml/thema/generale/menupiastrelle", "");
        transformMap.put("/xml/thema/generale/pannelli", "");

        transformMap.put("/xml/thema/generale/finestra/_CLR_CVTIT_P", "<CLR_CVTIT_P rgb=\"" + colorToString(MColor.CLR_CVTIT_P) + "\" />");
        transformMap.put("/xml/thema/generale/finestra/_CLR_CVTIT_S", "<CLR_CVTIT_S rgb=\"" + colorToString(MColor.CLR_CVTIT_S) + "\" />");
        transformMap.put("/xml/thema/generale/finestra/_CLR_CVTIT_SEND", "<CLR_CVTIT_SEND rgb=\"" + colorToString(MColor.CLR_CVTIT_SEND) + "\" />");
        transformMap.put("/xml/thema/generale/finestra/_CLR_MOUSE_HOVER_S", "<CLR_MOUSE_HOVER_S rgb=\"" + colorToString(MColor.CLR_MOUSE_HOVER_S) + "\" />");

        String[] sTypeDeco = { "FMENU".toLowerCase(), "FBASE".toLowerCase(), "FFIN".toLowerCase(), "FCOMBO".toLowerCase(), "FAIUTO".toLowerCase() };
        for (int i = 0; i < sTypeDeco.length; i++) {
            String sThisDecoType = sTypeDeco[i];
            String sXpath = "/xml/thema/finestra/" + sThisDecoType + "/";

            String sColor = colorToString(MColor.CLR_CPUNT_S[i]);
            transformMap.put(sXpath + "CLR_CPUNT_S", "<" + "CLR_CPUNT_S" + " rgb=\"" + sColor + "\" />");

            sColor = colorToString(MColor.CLR_CHINT_P[i]);
            transformMap.put(sXpath + "CLR_CHINT_P", "<" + "CLR_CHINT_P" + " rgb=\"" + sColor + "\" />");

            sColor = colorToString(MColor.CLR_CHINT_APP_P[i]);
            transformMap.put(sXpath + "CLR_CHINT_APP_P", "<" + "CLR_CHINT_APP_P" + " rgb=\"" + sColor + "\" />");

            sColor = colorToString(MColor.CLR_CTITSEZ_P[i]);
            transformMap.put(sXpath + "CLR_CTITSEZ_P", "<" + "CLR_CTITSEZ_P" + " rgb=\"" + sColor + "\" />");

            sColor = colorToString(MColor.CLR_RIQUADRO_CMONIN[i]);
            transformMap.put(sXpath + "CLR_RIQUADRO_CMONIN", "<" + "CLR_RIQUADRO_CMONIN" + " rgb=\"" + sColor + "\" />");

        }
        return transformMap;
    }

    /** @param response Se <b>true</b> registra nel log quando la WebApp non è in esecuzione.
     * @return <b>true</b> se il prossimo messaggio per la WebApp è il primo di una sequenza. */
    private static boolean _isFirstMxWebAppMsg(MxWebApp.ResponseRequestArgs args, boolean response) {
        MxWebApp mxWebApp = _getMxWebAppFromArgs(args);
        if (mxWebApp == null) {
            if (response)
                MGlobal.writeLogAlways("WebApp non in esecuzione (id: " + args.iIdWebApp + ", istanza: " + args.lIdSessione + ")");
            return true;
        }
        boolean res = ((Boolean) mxWebApp.getData(MXWEBAPP_isFirstJsonMsg)).booleanValue();
        return res;
    }

    /** Accoda una parte di messaggio JSON e, all'ultima parte, lo notifica alla WebApp.
     * @param args Argomenti che identificano la WebApp.
     * @param sJsonMsg Parte del messaggio JSON.
     * @param bLast <b>true</b> se è l'ultima parte del messaggio.
     * @param prefissoRispostaId Prefisso per la risposta: se <b>null</b> il messaggio è una risposta, altrimenti una richiesta.
     * @param dispatcher Dispatcher usato per inviare l'errore se la WebApp non è in esecuzione. */
    private static void _notifyMxWebAppMsg(MxWebApp.ResponseRequestArgs args, String sJsonMsg, boolean bLast, MIntBuffer prefissoRispostaId, MDispatcher dispatcher) {
        boolean bResponse = prefissoRispostaId == null;

        MxWebApp mxWebApp = _getMxWebAppFromArgs(args);

        if (mxWebApp != null) {
            if (!bResponse) {
                // Aggiorna comunque l'ultimo RispostaId
                mxWebApp.putData(MXWEBAPP_prefissoRispostaConId, prefissoRispostaId);
            }

            StringBuilder fullJson = (StringBuilder) mxWebApp.getData(MXWEBAPP_jsonMsg);
            if (fullJson == null) {
                fullJson = new StringBuilder();
                fullJson.append(sJsonMsg);
            } else {
                fullJson.append(sJsonMsg);
            }
            mxWebApp.putData(MXWEBAPP_jsonMsg, fullJson);

            if (bLast) {
                // Ultima parte: notifica il messaggio completo
                try {
                    if (bResponse)
                        mxWebApp.notifyResponse(fullJson.toString());
                    else
                        mxWebApp.notifyRequest(fullJson.toString());
                } finally {
                    mxWebApp.putData(MXWEBAPP_jsonMsg, null); // rimuovo tutto il JSON
                    mxWebApp.putData(MXWEBAPP_isFirstJsonMsg, true); // setto il flag per il primo msg
                }
            } else
                mxWebApp.putData(MXWEBAPP_isFirstJsonMsg, false); // settato falso finché non mi arriva un msg completo
        } else {
            if (bResponse)
                MGlobal.writeLogAlways("notifyResponse() non eseguibile per MxWebApp chiusa");
            else
                MGlobal.writeLogAlways("notifyRequest() non eseguibile per MxWebApp chiusa");

            if (!bResponse && bLast) { // risponde con un errore alla richiesta
                int idClient = args.iIdWebApp;
                String errMsg = "WebApp non in esecuzione (id: " + idClient + ", istanza: " + args.lIdSessione + ")";
                String sMsg;
                sMsg = "{ \"Message\": \"\", \"Error\": \"" + errMsg + "\" }";
                _sendWebAppResponse(sMsg, prefissoRispostaId, idClient, dispatcher);

            }
        }
    }
    
    /** Lancia una WebApp esterna all'interno di mobileDESK, o mostra quella già aperta.
     * @param args args
     * @param prefissoRispostaConId prefissoRispostaConId
     * @param dispatcher dispatcher  */
    public static void _openMxWebApp(final MxWebApp.Args args, MIntBuffer prefissoRispostaConId, MDispatcher dispatcher) {

        boolean backgroundInstance = args.iFigliaMxDesk == 3;
        MxWebApp mMxWebApp = MxWebApp.getHandler().findMxWebApp(args.iIdWebApp, backgroundInstance);

        boolean bIsFirst = mMxWebApp == null;
        if (bIsFirst) {
            mMxWebApp = new MxWebApp(args, null);
            MColor clrText = MColor.CLR_CVTIT_S;
            mMxWebApp.setColors(clrText, MColor.CLR_CVTIT_P, clrText, MColor.CLR_FBASE_CVTIT_S, MColor.CLR_FBASE_CVTIT_P);
            try {
                mMxWebApp.setThemeXmlString(_getThemeXMLTextForMxWebApp());
                
                // poi dopo collego i titoli
                MWindow window = MGlobal.m_Canvas.getWindow(0);
                String s = window.getTitoloFinestraBaseToUnicode();
                if (s != null && s.length() > 0)
                    mMxWebApp.setTitlePass(s);
                
            } catch (Exception e) {
                MGlobal.writeLogAlways(e);
            }

        }

        mMxWebApp.putData(MXWEBAPP_prefissoRispostaConId, prefissoRispostaConId);
        mMxWebApp.putData(MXWEBAPP_jsonMsg, null); // rimuovo tutto il JSON
        mMxWebApp.putData(MXWEBAPP_isFirstJsonMsg, true); // setto il flag per il primo msg

        // Gestori dei canali della WebApp.
        HashMap channelCallbacks = new HashMap();

        // Canale 2: invia il prefisso di risposta seguito da 0.
        final MxWebApp mxWebApp = mMxWebApp;
        channelCallbacks.put(Integer.valueOf(2), new MxWebApp.ChannelCallback() {

            public void run() {
                getIntParam();
                MIntBuffer prefissoRispostaId = new MIntBuffer();

                MIntBuffer prefissoRispostaConId = (MIntBuffer) mxWebApp.getData(MXWEBAPP_prefissoRispostaConId);
                for (int c = 0; c < prefissoRispostaConId.length(); c++) {
                    prefissoRispostaId.put(prefissoRispostaConId.get(c));
                }
                prefissoRispostaId.put(0);
                dispatcher.send(126, prefissoRispostaId);

            }
        });

        // Canale 3: invia il prefisso di risposta seguito dal parametro intero.
        channelCallbacks.put(Integer.valueOf(3), new MxWebApp.ChannelCallback() {

            public void run() {
                int commandType = getIntParam();
                MIntBuffer prefissoRispostaId = new MIntBuffer();

                MIntBuffer prefissoRispostaConId = (MIntBuffer) mxWebApp.getData(MXWEBAPP_prefissoRispostaConId);

                for (int c = 0; c < prefissoRispostaConId.length(); c++) {
                    prefissoRispostaId.put(prefissoRispostaConId.get(c));
                }
                prefissoRispostaId.put(commandType);
                dispatcher.send(126, prefissoRispostaId);

                if (commandType == 7) {
                    dispatcher.sendAzzeraTastieraOk();
                }
            }

        });

        // Canale 1: invia la stringa ricevuta al server a blocchi, come amministrazione.
        channelCallbacks.put(Integer.valueOf(1), new MxWebApp.ChannelCallback() {

            public void run() {
                final int COD_DATFIL = 18;
                final int COD_MAXLENGTH = 32767;

                String param = getStringParam();
                boolean bOk;
                byte[] bytes = null;
                try {
                    bytes = param.getBytes("utf-8");
                    bOk = true;
                } catch (Exception ex) {
                    bOk = false;
                }
                if (bOk) {
                    long idInstance = mxWebApp.getIdInstance();

                    int term1 = (int) idInstance >> 24 & 0xff;
                    int term2 = (int) idInstance >> 16 & 0xff;
                    int term3 = (int) idInstance >> 8 & 0xff;
                    int term4 = (int) idInstance >> 0 & 0xff;

                    int numToSend = bytes.length;
                    int n1 = numToSend >> 24 & 0xff;
                    int n2 = numToSend >> 16 & 0xff;
                    int n3 = numToSend >> 8 & 0xff;
                    int n4 = numToSend >> 0 & 0xff;

                    boolean bLastBlock;
                    int numToSend1;
                    int numSent = 0;
                    while (numSent < numToSend) {
                        if (numSent + COD_MAXLENGTH >= numToSend) {
                            numToSend1 = numToSend - numSent;
                            bLastBlock = true;
                        } else {
                            numToSend1 = COD_MAXLENGTH;
                            bLastBlock = false;
                        }

                        MIntBuffer data = new MIntBuffer();

                        data.put("\u0001"); // tipo amministrazione
                        data.put(mxWebApp.getIdClass());
                        data.put(term1);
                        data.put(term2);
                        data.put(term3);
                        data.put(term4);
                        data.put((bLastBlock) ? 1 : 0);
                        if (numSent == 0) {
                            data.put(n1);
                            data.put(n2);
                            data.put(n3);
                            data.put(n4);
                        }

                        for (int c = numSent; c < numSent + numToSend1; c++) {
                            data.put(bytes[c]);
                        }
                        dispatcher.send(COD_DATFIL, data);

                        MGlobal.writeLog("Inviata richiesta dati usando amministrazione. Lunghezza: " + numToSend + ", ultimoBlocco: " + (bLastBlock ? "1" : "0"));

                        numSent = numSent + numToSend1;
                    }
                }
            }

        });

        // Canale 4: invia la stringa ricevuta al server a blocchi, come risposta con id.
        channelCallbacks.put(Integer.valueOf(4), new MxWebApp.ChannelCallback() {

            public void run() {
                final int COD_DATFILCONID = 30; // Dati gestito con id tra le informazioni
                final int COD_MAXLENGTH = 32767;

                String param = getStringParam();
                boolean bOk;
                byte[] bytes = null;
                try {
                    bytes = param.getBytes("utf-8");
                    bOk = true;
                } catch (Exception ex) {
                    bOk = false;
                }
                if (bOk) {
                    long idInstance = mxWebApp.getIdInstance();

                    int term1 = (int) idInstance >> 24 & 0xff;
                    int term2 = (int) idInstance >> 16 & 0xff;
                    int term3 = (int) idInstance >> 8 & 0xff;
                    int term4 = (int) idInstance >> 0 & 0xff;

                    int numToSend = bytes.length;
                    int n1 = numToSend >> 24 & 0xff;
                    int n2 = numToSend >> 16 & 0xff;
                    int n3 = numToSend >> 8 & 0xff;
                    int n4 = numToSend >> 0 & 0xff;

                    boolean bLastBlock;
                    int numToSend1;
                    int numSent = 0;
                    while (numSent < numToSend) {
                        if (numSent + COD_MAXLENGTH >= numToSend) {
                            numToSend1 = numToSend - numSent;
                            bLastBlock = true;
                        } else {
                            numToSend1 = COD_MAXLENGTH;
                            bLastBlock = false;
                        }

                        MIntBuffer data = new MIntBuffer();

                        MIntBuffer prefissoRispostaConId = (MIntBuffer) mxWebApp.getData(MXWEBAPP_prefissoRispostaConId);
                        for (int c = 0; c < prefissoRispostaConId.length(); c++) {
                            data.put(prefissoRispostaConId.get(c));
                        }
                        data.put(COD_DATFILCONID);
                        data.put((bLastBlock) ? 1 : 0);
                        if (numSent == 0) {
                            data.put(term1);
                            data.put(term2);
                            data.put(term3);
                            data.put(term4);
                            data.put(n1);
                            data.put(n2);
                            data.put(n3);
                            data.put(n4);
                        }

                        for (int c = numSent; c < numSent + numToSend1; c++) {
                            data.put(bytes[c]);
                        }
                        dispatcher.send(126, data);

                        MGlobal.writeLog("Inviata richiesta dati usando risposta con id. Lunghezza: " + numToSend + ", ultimoBlocco: " + (bLastBlock ? "1" : "0") +
                                ", prefissoRispostaId: " + prefissoRispostaConId);

                        numSent = numSent + numToSend1;
                    }
                }
            }
        });

        // Canale 5: invia il prefisso di risposta con l'id dell'istanza.
        channelCallbacks.put(Integer.valueOf(5), new MxWebApp.ChannelCallback() {

            public void run() {
                long idInstance = mxWebApp.getIdInstance();

                int term1 = (int) idInstance >> 24 & 0xff;
                int term2 = (int) idInstance >> 16 & 0xff;
                int term3 = (int) idInstance >> 8 & 0xff;
                int term4 = (int) idInstance >> 0 & 0xff;

                MIntBuffer data = new MIntBuffer();

                MIntBuffer prefissoRispostaConId = (MIntBuffer) mxWebApp.getData(MXWEBAPP_prefissoRispostaConId);
                for (int c = 0; c < prefissoRispostaConId.length(); c++) {
                    data.put(prefissoRispostaConId.get(c));
                }
                data.put(1); // tipo apertura
                data.put(term1);
                data.put(term2);
                data.put(term3);
                data.put(term4);

                dispatcher.send(126, data);
            }
        });

        // Canale 6: inoltra al server la risposta della WebApp.
        channelCallbacks.put(Integer.valueOf(6), new MxWebApp.ChannelCallback() {

            public void run() {
                String resp = getStringParam();

                _sendWebAppResponse(resp, (MIntBuffer) mxWebApp.getData(MXWEBAPP_prefissoRispostaConId), mxWebApp.getIdClass(), dispatcher);
            }

        });

        mMxWebApp.setChannelCallbacks(channelCallbacks);
        if (bIsFirst) {
            mMxWebApp.start();
        } else {
            if (backgroundInstance) {
                MxWebApp.ChannelCallback handler = ((MxWebApp.ChannelCallback) mMxWebApp.getChannelCallbacks().get(5));
                if (handler != null) {
                    handler.run();
                }
            }
            mMxWebApp.show(false);
        }
    }

    /** Invia al server una stringa di risposta della WebApp, a blocchi.
     * @param resp Stringa da inviare.
     * @param prefissoRispostaConId Prefisso della risposta.
     * @param clientId Id della WebApp.
     * @param dispatcher Dispatcher. */
    private static void _sendWebAppResponse(String resp, MIntBuffer prefissoRispostaConId, int clientId, MDispatcher dispatcher) {
        byte[] bytes = null;
        boolean bOk;
        try {
            bytes = resp.getBytes("utf-8");
            bOk = true;
        } catch (Exception ex) {
            MGlobal.writeLogAlways("_sendWebAppResponse JSON string getBytes: " + ex);
            bOk = false;
        }
        if (bOk) {
            int numToSend, numSent;

            int numToSend1;
            boolean bLastBlock;

            final int COD_DATFIL = 126;
            final int COD_MAXLENGTH = 32767;

            numToSend = bytes.length;
            numSent = 0;

            int n1 = numToSend >> 24 & 0xff;
            int n2 = numToSend >> 16 & 0xff;
            int n3 = numToSend >> 8 & 0xff;
            int n4 = numToSend >> 0 & 0xff;

            while (numSent < numToSend) {
                if (numSent + COD_MAXLENGTH >= numToSend) {
                    numToSend1 = numToSend - numSent;
                    bLastBlock = true;
                } else {
                    numToSend1 = COD_MAXLENGTH;
                    bLastBlock = false;
                }

                MIntBuffer data = new MIntBuffer();

                for (int c = 0; c < prefissoRispostaConId.length(); c++) {
                    data.put(prefissoRispostaConId.get(c));
                }
                data.put(clientId);
                data.put((bLastBlock) ? 1 : 0);
                if (numSent == 0) {
                    data.put(n1);
                    data.put(n2);
                    data.put(n3);
                    data.put(n4);
                }

                for (int c = numSent; c < numSent + numToSend1; c++) {
                    data.put(bytes[c]);
                }

                dispatcher.send(COD_DATFIL, data);

                numSent = numSent + numToSend1;
            }
        }
    }

    /** Trasforma il documento XML <code>doc</code> in una stringa XML usando la trasformazione <code>transformationMap</code>.
     * @param doc Documento XML da trasformare in stringa.
     * @param transformationMap Mappa di trasformazione applicata.
     * @return Una stringa XML contenente il documento trasformato. */
    private static String _transformXml(Document doc, HashMap transformationMap) {
        String res;
        Node root;

        if (doc.hasChildNodes() && (root = doc.getChildNodes().getLength() == 1 ? doc.getChildNodes().item(0) : null) != null) {

            res = _transformXml(root, transformationMap, 0, null, null);
        } else {
            res = documentToXmlString(doc, true);
        }

        return res;
    }

    /** Trasforma il nodo XML <code>xmlDocument</code> in una stringa XML usando la trasformazione <code>transformationsMap</code>, con l'indentazione
     * <code>indent</code> e la path indicata da <code>xpath</code>. Se non è la chiamata iniziale, la funzione ritorna una stringa vuota e accoda l'XML trasformato
     * a <code>results</code>. La funzione visita l'albero ricorsivamente (<i>depth-first search</i>).<br>
     * Un elemento presente nella mappa è sostituito dal valore associato (eliminato se vuoto); se il nome inizia con "_" il sostituto è accodato dopo gli altri figli.
     * @param xmlDocument Nodo XML da trasformare.
     * @param transformationsMap Mappa di trasformazione applicata.
     * @param indent Numero di <b>tab</b> con cui si vuole prefissare la stringa risultato.
     * @param xpath Path di <code>xmlDocument</code> partendo dalla root.
     * @param results Lista con il risultato definitivo.
     * @return Una stringa XML contenente il documento trasformato. */
    private static String _transformXml(Node xmlDocument, HashMap transformationsMap, int indent, String xpath, ArrayList results) {
        String res;

        boolean bFirst = results == null;
        if (bFirst) { // primo ciclo dall'esterno, controlla il formato per poi richiamare ricorsivamente
            results = new ArrayList();
            if (xmlDocument.getNodeType() == xmlDocument.DOCUMENT_NODE &&
                    xmlDocument.hasChildNodes() && xmlDocument.getChildNodes().getLength() == 1) {
                xmlDocument = xmlDocument.getChildNodes().item(0);
                bFirst = true;
            }
        }

        if (xpath == null && bFirst) {
            xpath = "/" + xmlDocument.getNodeName();
        }

        String thisTag = xmlDocument.getNodeName();

        if (xmlDocument.getNodeType() == xmlDocument.ELEMENT_NODE && xmlDocument.getAttributes().getLength() > 0) {

            for (int c = 0; c < xmlDocument.getAttributes().getLength(); c++) {
                Node attrib = xmlDocument.getAttributes().item(c);
                String sAtt = attrib.getNodeName() + "=" + (char) 34 + attrib.getNodeValue() + (char) 34;
                thisTag += " " + sAtt;
            }
        }

        boolean bSomeChildren = xmlDocument.hasChildNodes();
        if (!bSomeChildren) {
            thisTag += " " + "/";
            results.add(levelToSpaces(indent) + "<" + thisTag + ">");
        } else {
            results.add(levelToSpaces(indent) + "<" + thisTag + ">");
        }

        if (bSomeChildren) {
            ArrayList bufferAttributes = new ArrayList();
            for (int c = 0; c < xmlDocument.getChildNodes().getLength(); c++) {

                Node thisNode = xmlDocument.getChildNodes().item(c);
                if (thisNode.getNodeType() != thisNode.TEXT_NODE) {
                    boolean bDoRecurse;

                    String thisXPath = xpath + "/" + thisNode.getNodeName();
                    String thisEmura = null;

                    if (transformationsMap != null) {
                        thisEmura = (String) transformationsMap.get(thisXPath);
                        if (thisEmura != null) {
                            bDoRecurse = false;
                            if (thisEmura.length() != 0) {

                                ArrayList xpathSplitted = splitStringToArrayList(thisXPath, '/');

                                boolean bAppend = true;
                                String flagVero = (String) xpathSplitted.get(xpathSplitted.size() - 1);
                                if (flagVero.startsWith("_")) {
                                    bAppend = false;
                                }

                                thisEmura = levelToSpaces(indent + 1) + thisEmura;

                                if (bAppend)
                                    results.add(thisEmura);
                                else
                                    bufferAttributes.add(thisEmura);
                            }
                        } else {
                            bDoRecurse = true;
                        }
                    } else {
                        bDoRecurse = true;
                    }

                    if (bDoRecurse)
                        _transformXml(thisNode, transformationsMap, indent + 1, thisXPath, results);

                }
            }

            for (int i = 0; i < bufferAttributes.size(); i++) {
                results.add((String) bufferAttributes.get(i));
            }
        }

        if (bSomeChildren)
            results.add(levelToSpaces(indent) + "</" + xmlDocument.getNodeName() + ">");

        if (bFirst)
            res = joinArrayListToString(results, "\n");
        else
            res = "";

        return res;

    }

    private static void appendNewLine(Document doc, Node e) {
        Text text = doc.createTextNode("\n");
        e.appendChild(text);
    }

    private static void appendTab(Document doc, Node e) {
        Text text = doc.createTextNode("\t");
        e.appendChild(text);
    }

    /** Rappresenta la lista come array di stringhe tra virgolette.
     * 
     * @param list: The specified array list.
     * @return Una stringa nel formato ["a", "b"]. */
    private static String arrayListToString(ArrayList list) {
        StringBuffer res = new StringBuffer();
        int listSize = list.size();

        res.append("["); // begin array
        for (int c = 0; c < listSize; c++) {

            if (c > 0)
                res.append(", ");

            res.append("\"");
            res.append(list.get(c));
            res.append("\"");
        }
        res.append("]"); // end array

        return res.toString();
    }

    protected int getMinContentHeight() {
        return MGlobal.screenHeight;
    }

    protected int getMinContentWidth() {
        return MGlobal.screenWidth;
    }

    protected int getPrefContentHeight(int h) {
        return getMinContentHeight();
    }

    protected int getPrefContentWidth(int w) {
        return getMinContentWidth();
    }

    /** Lancia un'istanza della WebApp. */
    public static void startMxWebApp(final MxWebApp.Args args, MIntBuffer prefissoRispostaConId, MDispatcher dispatcher) {
        logMxWebAppCommand("start", args, null);

        _openMxWebApp(args, prefissoRispostaConId, dispatcher);
    }

    /** Constructor. */
    public MScreen(String string) {
        // Nothing to be done here...
    }

    /** @param res Stringa XML da interpretare.
     * @return Il documento, o <b>null</b> in caso di errore. */
    private static Document xmlStringToDocument(String res) {
        Document resHeader = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Disabilita la risoluzione delle entità esterne
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Funzionalità non supportata dal parser
            }
            resHeader = factory.newDocumentBuilder().parse(new InputSource(new StringReader(res)));
        } catch (Exception e) {
            MGlobal.writeLogAlways(e);
        }

        return resHeader;
    }

    /** Disegna la finestra e le pulsantiere.
     * @see #createCanvas() */
    public static void showFrame() {
        canvas.zoomToWindow();
        layout.setVisibility(View.VISIBLE);
        canvas.requestFocus(); // keys go to the canvas; in touch mode the window gives focus to no view by itself
    }

    /** Crea una classe ArrayList contenente le sottostringhe contenute nella stringa ricevuta (ogni sottostringa è separata dalla successiva dal parametro <code>separator</code>).<br>
     * Esempio<br>
     * Se stringa = "a/b/c" e separator = '/' allora il metodo torna l'array list contenente i seguenti 3 elementi: "a", "b", "c".
     * @param string
     * @param separator: Char utilizzato come separatore delle stringhe all'interno dell'ArrayList.
     * @return ArrayList. */
    private static ArrayList splitStringToArrayList(String string, char separator) {
        ArrayList list = new ArrayList();
        int stringLength = string.length();
        StringBuffer buffer = new StringBuffer();
        for (int c = 0; c < stringLength; c++) {
            char s = string.charAt(c);
            if (s == separator) {
                list.add(buffer.toString());
                buffer = new StringBuffer();
            } else
                buffer.append(s);

            if (c == stringLength - 1) {
                list.add(buffer.toString());
            }
        }
        return list;
    }

    /** Layout che contiene la finestra e le pulsantiere. */
    public static class MFrameLayout extends FrameLayout {
        public MFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            return super.drawChild(canvas, child, drawingTime);
        }

        @Override
        protected void finalize() throws Throwable {
            MGlobal.writeLogInFinalize(this);
            super.finalize();
        }

        /** Scrive nel log le viste figlie con dimensioni, posizione e visibilità. */
        public void logChildren() {
            int childCount = getChildCount();
            for (int c = 0; c < childCount; c++) {
                View child = getChildAt(c);
                Log.d("MobileDesk",
                        "Child " + (c + 1) + ": " + child + " " + child.getWidth() + " x " + child.getHeight()
                        + " at " + child.getTop() + "," + child.getLeft() + " visibility: "
                        + child.getVisibility());
            }
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (MDefine.DEBUG_SCREEN_ROTATION) {
                MGlobal.writeLogAlways(String.valueOf(getClass()) + ": " + oldw + " x " + oldh + " -> " + w + " x " + h);
            }
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public static class MGestureDetector extends GestureDetector {
        public MGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }
}
