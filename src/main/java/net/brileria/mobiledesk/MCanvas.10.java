package net.brileria.mobiledesk;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MCanvas extends View
{
    private MWindow mWindows[] = new MWindow[25];
    private int mIndex;

    private String                  text = "Default";
    public int                      maxFontSize;

    private Toolbar                 mToolbar = null;
    private MDispatcher             mDispatcher = null;
    private MCursor                 mCursor = null;
    private MLayer                  mCaret = null;

    private MBrowser                m_MBrowser;

    private MImagePreview           m_MImagePreview;

    private boolean isCaretVisibleOnServer;

    private boolean isCaretBlinkEnabled;

    private boolean _isCaretInsideCellWithCaretVisible;

    private int mPingWithoutRead;

    private ArrayList magicButtons;
    private String magicButtonsHistory;
    private String magicButtonsTitle;
    private String magicButtonsImageFileName;
    private float  m_ImagePreviewZoom;

    class MagicButtonDescription {
        public String categoria;
        public String codiceClick;
        public String corta;
        public String lunga;
        public String fileImmagine;

        private MagicButtonDescription(){
        }

        public String toDebugString() {
            return "Categoria: "+categoria+", " +
                    "CodiceClick: "+codiceClick+", " +
                    "Corta: "+corta+", " +
                    "Lunga: "+lunga+", "+
                    "fileImmagine: "+fileImmagine;
        }

        public String toString(){
            return "Categoria: "+categoria+", " +
                    "CodiceClick: "+codiceClick+", " +
                    "Corta: "+corta;
        }

        public int getY(){
            return Integer.parseInt(codiceClick.substring(0,2));
        }

        public int getX(){
            return Integer.parseInt(codiceClick.substring(2,4));
        }
    }

    public void setLayoutParamsForImagePreview(int offsetX, int offsetY, boolean noPadding) {
        if (m_MImagePreview == null)
            return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_MImagePreview.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;

        int w_MagicButonRightSpace = 0;
        int h_MagicButonTopSpace = 0;
        if (MScreen.isRightButtonViewVisible())
            w_MagicButonRightSpace = MScreen.getRightButtonView().getWidth();
        if (MScreen.isButtonViewVisible())
            h_MagicButonTopSpace = MScreen.getButtonView().getHeight();

        if (isImagePreviewFullScreen()) {
            m_MImagePreview.setPadding(0, 0, 0, 0);
            layoutParams.width = MGlobal.screenWidth - w_MagicButonRightSpace;
            layoutParams.height = MGlobal.screenHeight - h_MagicButonTopSpace;
        } else {

            int w = m_MImagePreview.getMinBoundsWidth();
            int h = m_MImagePreview.getMinBoundsHeight();

            if (isImagePreviewZoomMin()) {
                w = w * 1;
                h = h * 1;
            }
            else if (isImagePreviewZoomDouble()) {
                w = w * 2;
                h = h * 2;
            } else if (isImagePreviewZoomFree()) {
                // parto dall immagine reale
                int zw = (int)(m_MImagePreview.getRealWidth() * m_ImagePreviewZoom);
                int zh = (int)(m_MImagePreview.getRealHeight() * m_ImagePreviewZoom);
                if (zw < 0) zw = 0;
                if (zh < 0) zh = 0;

                //imposto un massimo
                int lw = m_MImagePreview.getMaxWidthByZoom(10);
                if (lw < MGlobal.screenWidth - w_MagicButonRightSpace)
                    lw = MGlobal.screenWidth - w_MagicButonRightSpace;
                int lh = m_MImagePreview.getMaxHeightByZoom(10);
                if (lh < MGlobal.screenHeight - h_MagicButonTopSpace)
                    lh = MGlobal.screenHeight - h_MagicButonTopSpace;
                if (zh > lh) zh = lh;

                //imposto un minimo (che è la dimensione minima dell immagine)
                w = Math.max(w, zw > lw ? lw : zw);
                h = Math.max(h, zh);

                //azzero lo zoom
                m_ImagePreviewZoom = 1.0F;
            }

            int p_X = MGlobal.screenWidth - w_MagicButonRightSpace - w;
            int p_Y = MGlobal.screenHeight - h_MagicButonTopSpace - h;

            if (noPadding) {
                int[] elem = getImagePreviewPaddingBounds(w_MagicButonRightSpace, w, h_MagicButonTopSpace, h);
                int l = elem[0];
                int t = elem[1];
                int r = elem[2];
                int b = elem[3];

                //calcolo la nuovo posizione
                int _px = m_MImagePreview.getPaddingLeft() + offsetX;
                int _py = m_MImagePreview.getPaddingTop() + offsetY;
                p_X = (_px < l ? l : _px);
                p_Y = (_py < t ? t : _py);

                //controllo limiti dati dal padding
                if (p_X > r)  p_X = r;
                if (p_Y > b)  p_Y = b;
            }

            //a seconda della posizione corrente azzero le coordinate
            if (true){
                int pos = getImagePreviewCurrentPosition();
                if (pos == 1){
                    if (!noPadding) p_X = p_Y = 0;
                }
                else if (pos == 4){
                    if (!noPadding) p_X = 0;
                }
                else if (pos == 3){
                    // se è settato non faccio nulla
                }
                else if (pos == 2){
                    if (!noPadding) p_Y = 0;
                }
            }

            m_MImagePreview.setPadding(p_X, p_Y, 0, 0);
            layoutParams.width = m_MImagePreview.getPaddingLeft()+w;
            layoutParams.height = m_MImagePreview.getPaddingTop()+h;
        }

        if (layoutParams.width < 0) layoutParams.width = 0;
        if (layoutParams.height < 0) layoutParams.height = 0;

        m_MImagePreview.setLayoutParams(layoutParams);
    }

    public boolean setMagicButtons(String input){
        boolean result = false;

        magicButtons = new ArrayList();
        magicButtonsTitle = "";
        magicButtonsImageFileName = "";

        if (input != null && !input.equals("")) {
            //prendo il tittolo
            MStringBuffer temp = new MStringBuffer();
            int i = 0;
            for (i = 0; i < input.length(); i++){
                char ch = input.charAt(i);
                if (ch == 2 || ch == 0){
                    break;
                }
                else if (ch == 3)
                    ch = ':';
                else if (ch == ' ')
                    ch = '\n';
                temp.append(ch);
            }

            String titleAndImageName = temp.toString();
            String title = "";
            String imageName = "";

            int index = titleAndImageName.indexOf('~');
            if (index != -1){
                title = titleAndImageName.substring(0,index);
                imageName = titleAndImageName.substring(index + 1,titleAndImageName.length());
            } else {
                title = titleAndImageName;
            }

            magicButtonsTitle = title;
            magicButtonsImageFileName = imageName;

            temp.delete();
            i += 1;

            //separo le stringhe
            while (i < input.length()){
                char ch = input.charAt(i);
                if (ch == 3){
                    temp.append('\u0003');
                    MagicButtonDescription desc = stringToMagicButtonDescription(temp.toString());
                    if (desc.codiceClick != null && desc.codiceClick.length() != 0)
                        magicButtons.add(desc);
                    temp.delete();
                } else{
                    temp.append(ch);
                }
                i++;
            }

            //aggiungo ultimo stringa
            if (temp.length() > 0){
                temp.append('\u0003');
                MagicButtonDescription desc = stringToMagicButtonDescription(temp.toString());
                if (desc.codiceClick != null && desc.codiceClick.length() != 0)
                    magicButtons.add(desc);
            }

            result = true;
        }

        if (magicButtons.size() > 0) {
            enableShowMagicButtonsOnNavigatore();
        } else {
            disableShowMagicButtonsOnNavigatore();
        }
        MScreen.getMagicButtonView().createAndSetLeftMagicButtons(magicButtons);
        MScreen.getMagicButtonView().setTitleForMagic(magicButtonsTitle);

        showMagicButtonsWhenIsVisible();

        return result;
    }

    public void setMagicButtonsHistory(String history) {
        this.magicButtonsHistory = history;
        MScreen.getMagicButtonView().setTitleStoricoForMagic(history);
        showMagicButtonsWhenIsVisible();
    }

    public void setPixelsFather(int indexWindow, int pixelsFather) {
        getWindow(indexWindow).setPixelsFather(pixelsFather);
    }

    public void setStatusBarMessage(String text) {
        if (text.endsWith("\u0002"))
            text = text.substring(0, text.length() - "\u0002".length());

        String title = "";
        String body  = "";
        int index = text.indexOf('|');
        if (index != -1) {
            title = text.substring(0, index);
            body  = text.substring(index + 1, text.length());
        }
    }

    public void setStatusBarVisible(boolean visible) {
        mToolbar.setVisible(visible, visible);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextInTitleBar(String title){
        MobileDeskActivity.m_Activity.setTitle(title);
    }

    public void setTitle(int indexWindow, String text) {
        getWindow(indexWindow).setTitle(text);
    }

    public void showActiveFunctionButtons()
    {
        showActiveFunctionButtons(false);
    }

    public void showActiveFunctionButtons(boolean isActiveClose)
    {
        MButtonBar buttonBarCompleto = MScreen.getCompleteButtonView();
        buttonBarCompleto.setCloseOnButtonPressed(isActiveClose);

        //calcolo l altezza
        int n = buttonBarCompleto.getNumberOfRowsNotEmpty();
        int heightAvailable = buttonBarCompleto.getHeightOfRowsNotEmpty();
        int free = buttonBarCompleto.getHeight() - heightAvailable;

        int paddingLeft   = buttonBarCompleto.getPaddingLeft();
        int paddingTop    = buttonBarCompleto.getPaddingTop();
        int paddingRight  = buttonBarCompleto.getPaddingRight();
        int paddingBottom = buttonBarCompleto.getPaddingBottom();

        //imposto il padding se non c'e spazio sufficente
        if (free < getLimitHeight())
            paddingTop = free;

        paddingTop = 0;
        buttonBarCompleto.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int height = heightAvailable;

        buttonBarCompleto.getLayoutParams().height = height;
        buttonBarCompleto.setLayoutParams(buttonBarCompleto.getLayoutParams());

        buttonBarCompleto.setVisibility(VISIBLE);
    }

    public void showCaret(boolean visible) {
        if (MScreen.SHOW_CARET_ALWAYS)
            visible = true;
        if (isCaretBlinkEnabled == true) {
            if (visible == true && _isCaretInsideCellWithCaretVisible == true) {
                if (!isBrowserVisible()) {
                    mCaret.setVisible(true, true);
                    //In questo caso visible del caret e' vero perche':
                    //- se non ho abilitato il CaretBlick, visible e' vero solo quando l' applicativo si accorge del suo movimento
                    //- se ho abilitato il CaretBlink, visible dovrebbe essere vero anche quando esso è invisible
                    isCaretVisibleOnServer = true;
                    checkCaretPosition();
                }
            }
            else {
                mCaret.setVisible(false, false);
                isCaretVisibleOnServer = false;
                checkCaretPosition();
                showCursor(false);
            }
        }
    }

    public void showCompleteButtonsWhenIsVisible()
    {
        if (MScreen.isCompleteButtonViewVisible()) {
            if (!MScreen.isCompleteButtonViewToCloseOnButtonPressed()) {
                showActiveFunctionButtons();
            } else {
                hideActiveFunctionButtons();
            }
        }
    }

    public void showCursor(boolean visible) {
        if (visible) {
            mCursor.setVisible(true, true);

            restartTimerCursor();
        } else {
            if (mCursor.isVisible()) {
                mCursor.setVisible(false, false);

                stopTimerCursor();
                refreshCursor();
            }
        }
        if (!visible) {
            mCursor.setShiftForSelectText(false);
        }
    }

    public void showCursorWithShiftForSelectText() {
        if(mCursor != null) {
            mCursor.setShiftForSelectText(true);
            showCursor(true);
        }
    }

    public void showFrame() {
        MScreen.showFrame();
        MScreen.layoutButtonBar(MScreen.getButtonView());
        MScreen.layoutRightButtonBar(MScreen.getRightButtonView());
        MScreen.layoutCompleteButtonBar(MScreen.getCompleteButtonView(), MGlobal.buttonHeight);
        MScreen.layoutCompleteButtonBar(MScreen.getMagicButtonView(), MGlobal.buttonHeight);
        updateButtonBarAfterRotation();
    }

    public void showGuide(int x, int y, int width, int height, String link) {
        if (m_MBrowser == null) {
            m_MBrowser = new MBrowser(link, x, y, width, height, getContext());
            m_MBrowser.setDispatcher(mDispatcher);
            int index = MScreen.getLayout().indexOfChild(this);
            MScreen.getLayout().addView(m_MBrowser, index + 1);
        } else {
            m_MBrowser.setPage(link, x, y, width, height);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                m_MBrowser.getBoundsWidth(),
                m_MBrowser.getBoundsHeight()
        );
        setLayoutParamsForBrowser();
        m_MBrowser.setFocusable(true);
        m_MBrowser.setFocusableInTouchMode(true);
        m_MBrowser.setVisible(true);
    }

    public void showImagePreview(int x, int y, int width, int height)
    {
        if (m_MImagePreview == null)
        {
            m_MImagePreview = new MImagePreview(getContext());

            int index = MScreen.getLayout().indexOfChild(MScreen.getCanvas());
            MScreen.getLayout().addView(m_MImagePreview, index + 1);
        }
        m_MImagePreview.setBoundsInCell(x, y, width, height);
        m_MImagePreview.setBoundsByCellDimension(MScreen.column[1], MScreen.row[1]);
        setLayoutParamsForImagePreview();

        m_MImagePreview.setFocusable(true);
        m_MImagePreview.setFocusableInTouchMode(true);
    }

    public void showInternal(String title, String log) {
    }

    public void showLeftMenuOld() {
    }

    public void showLog(String title) {
        String logs = MGlobal.log.toString();
        MGlobal.m_Canvas.showInternal(title, logs);
    }

    public void showLongToastMessage(String message) {
        Toast.makeText(MobileDeskActivity.m_ApplicationContext, message, Toast.LENGTH_LONG).show();
    }

    public void showMagicButtonsWhenIsVisible(){
        if (MScreen.isMagicButtonViewVisible())
            showMagicButtons();
    }

    public void showPingProgress(int pingWithoutRead) {
        mPingWithoutRead = pingWithoutRead;
        MGlobal.getActivity().setProgressBarIndeterminateVisibility(true);
    }


    public void showRightMenuForImage() {
        //ora mi apro il menu
        MScreen.getCanvas().setContextMenuType(2);
        MobileDeskActivity.m_Activity.registerForContextMenu(MScreen.getCanvas());
        MobileDeskActivity.m_Activity.openContextMenu(MScreen.getCanvas());
    }

    public void showRightMenuOld() {
    }

    public void showShortToastMessage(String message){
        Toast.makeText(MobileDeskActivity.m_ApplicationContext, message, Toast.LENGTH_SHORT).show();
    }

    public void showVirtualKeyboard(){
        checkCaretPosition();
        invalidate();
        MGlobal.application.showSoftKeyboard();
    }

    public void simulateShowCaret(boolean visible) {
        if (mCaret != null)
            showCaret(visible);
    }

    public long takeScreenshot(OutputStream output, boolean toFileSystem)
    {
        long size = -1;

        View root = getRootView();

        root.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
        root.setDrawingCacheEnabled(false);

        try {
            if (toFileSystem) {
                String path = "/mnt/sdcard/screenshot" + ".png";
                FileOutputStream fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                size = new File(path).length();
            }

            if (!toFileSystem)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return size;
    }


    public void updateAfterRotation(){
        refreshTextInTitleBar();
        updatePingProgress();
        updateButtonBarAfterRotation();
        closeBrowser();
        resizeImagePreviewAfterRotation();
    }


    public void updateAllGui(){
        MScreen.getCanvas().invalidate();
        MScreen.getMagicButtonView().updateColors();
        MScreen.getCompleteButtonView().updateColors();

        if (m_MImagePreview != null)
            m_MImagePreview.updateColors();

        if (m_MBrowser != null)
            m_MBrowser.updateColors();

        MButton.updateBackgroundGradient();

        MScreen.getCanvas().updateButtonBarAfterRotation();
    }

    public void updateButtonBarAfterRotation(){
        enableButtonsOnButtonBarForActiveWindow();
        MScreen.getCompleteButtonView().setTitle("Tasti funzione attivi");

        if (magicButtons != null) {
            if (magicButtons.size() > 0) {
                enableShowMagicButtonsOnNavigatore();
            } else {
                disableShowMagicButtonsOnNavigatore();
            }
            MScreen.getMagicButtonView().createAndSetLeftMagicButtons(magicButtons);
        }

        if (magicButtonsTitle != null)
            MScreen.getMagicButtonView().setTitleForMagic(magicButtonsTitle);

        if (magicButtonsHistory != null) {
            String s = magicButtonsHistory;
            MScreen.getMagicButtonView().setTitleStoricoForMagic(s);
        }

        if (MGlobal.isMagicButtonBarAttiva == true) {
            openMagicButtons();
        }
    }

    public void updateFontAndCalculateCells() {
        //dimensione massima in colonne e righe (dipende dallo zoom)
        int maxColumns = MScreen.getMaxColumnsForZoomToWindow();
        int maxRows    = MScreen.getMaxRowsForZoomToWindow();

        maxFontSize = getMaxFontSize(
                MFont.font,
                getWidthAvailable(),
                getHeightAvailable(),
                maxColumns,
                maxRows
        );

        MScreen.FONT_SIZE_MIN_AUTO = maxFontSize;
        maxFontSize = Math.max(maxFontSize, MScreen.FONT_SIZE_MIN);

        MFont.fontSize = maxFontSize;

        //calcolo le celle con la nuova dimensione del font
        MScreen.calculateCells();

    }

    public void updateWindows() {
        if (!MDefine.OPTIMIZE_DRAW) {
            updateWindowsChanges(true);
            invalidate();
        } else {
            updateWindowsChanges(false);
            invalidateWindows();
        }

        //scorro in base alla posizione del caret
        scrollByCaret();
    }

    public void updateWindowsChanges(boolean b) {
        for (int i = mIndex -1; i > -1; i--) {
            mWindows[i].setVisibleIfInvisible();
            if (b)
                mWindows[i].setChangedFalseIfChanged();
        }
    }

    public void updateWindowsDataStructuresByGrid(int newColumn, int newRows) {
        for (int i = getWindow_2(); i >= 0; i--) {
            final MWindow window = getWindow(i);
            if (window != null) {
                window.updateDataStructuresByGrid(newColumn, newRows);
            }
        }
    }

    public void updateWithTheme() {
        updateWithTheme(false);
    }

    public void updateWithTheme(boolean update) {
        //aggiorna tema, ma se non e cambiato non fa nulla
        boolean b = false;

        MDisplay.setGUIFromINI();
        int guiType  = MDisplay.getCurrentGuiType();
        int guiTheme = MDisplay.getCurrentGuiTheme();

        {
            int lastLoad = MTheme.getLastThemeIdLoaded();
            int currLoad = MTheme.getNextThemeIdToLoad(guiType);
            MGlobal.writeLog("Controllo interfaccia grafica: theme " + lastLoad + " -> " + currLoad);

            if (lastLoad != currLoad) {

                MGlobal.writeLog("Update interfaccia grafica: theme " + lastLoad + " -> " + currLoad);
                b = true;
            }
        }

        if (b) {
            if (guiType == 2) {
                MTheme.loadThemeGuiThemes(guiTheme);
                MIcon.updateDynamicIcons();
            } else if (MDisplay.isGuiTypeNewStatic(guiType)) {
                String theme = MColor.getThemeNameLoaded();

                if (guiType == 3) {
                    MTheme.loadThemeGuiNewDark();
                } else if (guiType == 5) {
                    MTheme.loadThemeGuiNewMediumDark();
                } else if (guiType == 4) {
                    MTheme.loadThemeGuiNewMediumLight();
                } else {
                    MTheme.loadThemeGuiNewLight();
                }

                b = MColor.getThemeNameLoaded().equals(theme);
            } else if (guiType == 1) {
                MTheme.loadThemeGuiClassic();
                MIcon.updateDynamicIcons();
            }

            updateAllGui();
        } else {
            if (MDisplay.isGuiTypeNewStatic(guiType) && update == true) {
                MGlobal.writeLog("Update colori dinamici nuova interfaccia grafica");
                MColor.updateDynamicColors();
                MIcon.updateDynamicIcons();
                updateAllGui();
            }
        }
    }
}
