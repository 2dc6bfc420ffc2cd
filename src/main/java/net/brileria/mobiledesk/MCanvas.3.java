package net.brileria.mobiledesk;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class MCanvas extends View {

    /**
     * Holds at most 25 windows; mIndex counts the filled slots from 0.
     */
    private MWindow[] mWindows = new MWindow[25];

    private int mIndex;

    private MLayer mGrid = null;

    /**
     * Pixel offset added to caret positions; negative values scroll the content left or up.
     */
    private int mOriginX = 0;
    private int mOriginY = 0;

    public  int maxFontSize;

    private MBrowser m_MBrowser;

    private MImagePreview m_MImagePreview;
    private int m_ImagePreviewType;

    private ArrayList _activeButtons;

    private int getLimitHeight() {
        return 0;
    }


    static void checkGUITypeAndThemeWithIni() {
        boolean gui_changed;
        String gui_theme_info;
        int ini_gui_type = MDisplay.getGUITypeFromINI();
        int ini_gui_theme = MDisplay.getGUIThemeFromINI();
        int ini_session_gui_type = MDisplay.getGUITypeFromINIForNewSession();
        int ini_session_gui_theme = MDisplay.getGUIThemeFromINIForNewSession();
        int current_gui_type = MDisplay.getCurrentGuiType();
        int current_gui_theme = MDisplay.getCurrentGuiTheme();

        MGlobal.writeLog("checkGUITypeAndThemeWithIni(): " + current_gui_type + " -> ini: " + ini_gui_type + ", " + ini_session_gui_type);

        gui_changed = false;
        gui_theme_info = "Per rendere effettive le modifiche aspetto interfaccia";

        // A pending new-session GUI type is the only thing that sets gui_changed, which chooses
        // the second line of the message.
        if(ini_session_gui_type != -1) {
            gui_changed = true;
        }
        else {
            if (current_gui_type == ini_gui_type) {
                if (current_gui_type != ini_gui_type || current_gui_type != 2) {
                    return;
                }
            }
        }


        if(gui_changed == false) {
            gui_theme_info = gui_theme_info + "\noccorre cambiare menu o anno contabile";
        }
        else {
            gui_theme_info = gui_theme_info + "\noccorre riavviare l'applicazione";
        }

        MGlobal.application.showInfo("Aspetto interfaccia", gui_theme_info);
    }

    private void checkCaretPosition()
    {
        int oldOriginX, oldOriginY;
        int screenMinimumX, screenMinimumY;
        int screenMaximumX, screenMaximumY;
        int caretXPixel, caretYPixel;

        if(MScreen.CHANGE_ORIGIN_BY_CARET_POSITION == false)
            return;

        oldOriginX = mOriginX;
        oldOriginY = mOriginY;

        caretXPixel = getCaretXInPixel();
        caretYPixel = getCaretYInPixel();

        int widthAvailable;
        int heightAvailable;

        widthAvailable  = getWidthAvailable();
        heightAvailable = getHeightAvailable();

        // The caret is kept one cell inside the left and top edges, unless it sits at pixel 0, and
        // two rows above the bottom. Example: width 800 and cell width 10 give screenMaximumX 790;
        // a caret at x 900 with origin 0 moves mOriginX to -110.
        screenMinimumX = ((caretXPixel == 0) ? 0 : MScreen.getCellWidth());
        screenMinimumY = ((caretYPixel == 0) ? 0 : MScreen.getCellHeightWithLeading());

        screenMaximumX = widthAvailable  - MScreen.getCellWidth();

        screenMaximumY = heightAvailable - 2*MScreen.getCellHeightWithLeading();

        if(mOriginX + caretXPixel < screenMinimumX)
            mOriginX = -caretXPixel + screenMinimumX;

        if(mOriginY + caretYPixel < screenMinimumY)
            mOriginY = -caretYPixel + screenMinimumY;

        if(mOriginX + caretXPixel > screenMaximumX)
            mOriginX = -caretXPixel + screenMaximumX;

        if(mOriginY + caretYPixel > screenMaximumY)
            mOriginY = -caretYPixel + screenMaximumY;

        if(oldOriginX != mOriginX || oldOriginY == mOriginY) {
            return;
        }
    }

    private void handleClientKeyFromButton(MButtonDescription mbd)
    {
        int k;
        k = mbd.tasto;

        switch(k)
        {
            default:
                break;

            case -15:
                showRightMenu();

            case -16:
                showActiveFunctionButtons(true);
                break;

            case -13:
                showLeftMenu();
                break;

            case -12:
                showVirtualKeyboard();
                break;

            case -11:
                sendCtrlT();
                break;
        }

        return;
    }

    public static void hideButtonBarsWithNavigator()
    {
        // 8 is View.GONE, so the bars give up their layout space.
        MScreen.getButtonView().setVisibility(8);
        MScreen.getRightButtonView().setVisibility(8);
    }

    private void enableButtonsOnButtonBarForActiveWindow()
    {
        MWindow mw;

        mw = getActiveWindow();

        if(mw != null)
            enableButtonsOnButtonBarForWindow(mw);
    }

    private void enableButtonsOnButtonBarForWindow(MWindow parentWindow)
    {
        int parentWindowIndex;

        // Buttons always come from a top-level window: a child uses its father's buttons. Only one
        // level is climbed, so a grandchild uses its direct father.
        parentWindowIndex = parentWindow.getFather();

        if(parentWindowIndex == -1)
        {
            enableButtonsOnButtonBar(parentWindow);
            createButtonsOnCompleteButtonBar(parentWindow);
        }

        else
        {
            parentWindow = getWindow(parentWindowIndex);
            enableButtonsOnButtonBar(parentWindow);
            createButtonsOnCompleteButtonBar(parentWindow);
        }
    }

    private void createButtonsOnCompleteButtonBar(MWindow mw)
    {
        Vector v;
        ArrayList m;
        ArrayList v1, v2, v3, v4;
        int k;

        v = mw.buttons;
        m = buttonStringToList(mw);

        // The complete bar lists "C", then "A", then "S", then only the active "I" buttons, each
        // group sorted on its own. v1 is extended in place and becomes _activeButtons.
        v1 = getButtonsTypeC(m);
        v2 = getButtonsTypeA(m);
        v3 = getButtonsTypeS(m);
        v4 = getButtonsTypeI(m, true);

        setButtonsVisible(v4);

        k = v1.size() + v2.size() + v3.size() + v4.size();

        v1.addAll(v2);
        v1.addAll(v3);
        v1.addAll(v4);

        _activeButtons = v1;

        MScreen.getCompleteButtonView().createAndSetLeftButtons(v1);
    }

    private void enableButtonsOnButtonBar(MWindow mw)
    {
        ArrayList m;
        int k;

        boolean right_full;

        boolean rightEnabled;

        m = buttonStringToList(mw);

        rightEnabled = MScreen.isRightButtonViewVisible();

        // With the right bar shown, "S" buttons go to the right bar, and "C" followed by "A" in
        // reverse order go to the main bar. right_full turns true when either bar has fewer slots
        // than buttons, e.g. 4 slots on the main bar for 3 "C" plus 2 "A" buttons.
        if(rightEnabled)
        {
            ArrayList v1, v2, v3;

            v1 = getButtonsTypeC(m);
            v2 = getButtonsTypeAInReverse(m);
            v3 = getButtonsTypeS(m);

            right_full = false;

            k = MScreen.getRightButtonView().getLeftButtonNumber();

            if( k < v3.size())
                right_full = true;

            // The right bar is cleared and filled first; the two main-bar calls after it receive
            // the right bar and the overflow flag.
            MScreen.getRightButtonView().disableAllButtonsInRight();

            MScreen.getRightButtonView().setLeftButtons(v3);

            k = MScreen.getButtonView().getLeftButtonNumber();

            if( k < (v1.size() + v2.size()))
                right_full = true;

            MScreen.getButtonView().setLeftButtons(v1, MScreen.getRightButtonView(), right_full);

            MScreen.getButtonView().setLeftButtonsFromRightWithoutOverWrite(v2, MScreen.getRightButtonView(), right_full);
        }

        // a sinistra
        else
        {
            // Without the right bar, all "C", "A" and "S" buttons go to the main bar in that
            // order, and its right side is cleared.
            ArrayList v1, v2, v3;
            ArrayList m_total;

            v1 = getButtonsTypeC(m);
            v2 = getButtonsTypeA(m);
            v3 = getButtonsTypeS(m);

            m_total = new ArrayList();

            m_total.addAll(v1);
            m_total.addAll(v2);
            m_total.addAll(v3);
            MScreen.getButtonView().disableAllButtonsInRight();
            MScreen.getButtonView().setLeftButtons(m_total);
        }
    }


    private ArrayList getButtonsTypeI(ArrayList v, boolean activeOnly)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("I"))
            {
                // activeOnly true keeps only buttons with attivo set; false keeps every "I"
                // button.
                if(activeOnly && mbd.attivo || !activeOnly)
                {
                    m.add(mbd);
                }
            }
        }

        // Collections.sort uses MButtonDescription's natural ordering. serverType must be
        // non-null, or equals above throws.
        Collections.sort(m);

        return m;
    }


    private ArrayList getButtonsTypeC(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("C"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }


    private ArrayList getButtonsTypeA(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("A"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }

    private ArrayList getButtonsTypeAInReverse(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("A"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);
        Collections.reverse(m);

        return m;
    }

    private ArrayList getButtonsTypeS(ArrayList v)
    {
        int i;
        ArrayList m;
        MButtonDescription mbd;

        m = new ArrayList();

        for(i=0; i<v.size(); ++i)
        {
            mbd = (MButtonDescription) v.get(i);

            if(mbd.serverType.equals("S"))
            {
               m.add(mbd);
            }
        }

        Collections.sort(m);

        return m;
    }

    public static void hideVirtualKeyboard()
    {
        MGlobal.application.hideSoftKeyboard();
    }

    public static Object getFieldValue(Object o, Class c, String fieldName)
    {
        Class cIn;
        Field[] fields;
        String name;
        Field f;
        int i;

        // Same lookup rule as invokeMethod: declared fields of c, or of o's class when c is null,
        // never inherited ones. o must be non-null.
        cIn = o.getClass();
        fields = cIn.getDeclaredFields();

        if( c != null)
        {
            cIn = c;
            fields = c.getDeclaredFields();
        }

        String s = "undefined";

        for (i=0; i<fields.length; ++i)
        {
            f = fields[i];
            name = f.getName();

            if(name.equals(fieldName))
            {
                Object obj = null;
                f.setAccessible(true);

                try
                {
                    obj = f.get(o);
                }
                catch(Exception ex)
                {
                    obj = "definedAndThrowsException:" + Log.getStackTraceString(ex);
                }

                return obj;
            }
        }

        // "undefined" means no field has that name; a field that exists but cannot be read gives
        // the "definedAndThrowsException:" string instead.
        return s;
    }

    public static boolean existsField(Object o, Class c, String fieldName)
    {
        Class cIn;
        Field [] fields;
        String name;
        Field f;
        int i;

        boolean found = false;

        cIn = o.getClass();

        fields = cIn.getDeclaredFields();

        if( c != null)
        {
            cIn = c;
            fields = c.getDeclaredFields();
        }

        for (i=0; i<fields.length; ++i)
        {
            f = fields[i];
            name = f.getName();

            if(name.equals(fieldName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public static boolean existsMethod(Object o, Class c, String methodName)
    {
        Class cIn;
        Method [] methods;
        String name;
        Method m;
        int j;

        boolean found = false;

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        for (j=0; j<methods.length; ++j)
        {
            m = methods[j];

            name = m.getName();

            if(name.equals(methodName))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Searches only the methods declared on c, or on o's runtime class when c is null; inherited
     * methods are not seen. o must be non-null even when c is given, because o.getClass() runs
     * first.
     */
    public static Object invokeMethod(Object o, Class c, String methodName, Object []args)
    {
        Class cIn;
        Method [] methods;
        String name;
        Method m;
        Object obj;
        int j;

        obj = "undefined";

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        // Calls the first method whose name matches, whatever its parameters. getDeclaredMethods
        // returns methods in no particular order, so with overloads the chosen one is not fixed.
        // The result is "undefined" when no name matches.
        for (j=0; j<methods.length; ++j)
        {
            m = methods[j];

            name = m.getName();

            if(name.equals(methodName))
            {
                try
                {
                    m.setAccessible(true);
                    obj = m.invoke(o, args);
                }
                catch(Exception ex)
                {
                    // Any failure, including wrong argument count or types, comes back as a string
                    // with this prefix rather than as an exception.
                    obj = "definedAndThrowsException:" + Log.getStackTraceString(ex);
                }

                break;
            }
        }

        return obj;
    }

    public static ArrayList getFields(Object o, Class c)
    {
        Field fields[];
        Class cIn;
        Field f;
        int i;
        ArrayList mf;

        cIn = o.getClass();

        fields = cIn.getDeclaredFields();

        if(c != null)
        {
            cIn = c;
            fields = cIn.getDeclaredFields();
        }

        ArrayList m = new ArrayList();

        if(fields != null)
            for(i=0; i<fields.length; ++i)
            {
                mf = new ArrayList();

                f = fields[i];
                mf.add("toString = " + f.toString());
                mf.add("name = " + f.getName());
                f.setAccessible(true);
                Object obj;
                try
                {
                    obj = fields[i].get(o);
                    // A null value makes obj.getClass() throw; the catch swallows it, so that
                    // field's entry holds only its toString and name lines.
                    if(obj.getClass() == String.class)
                    {
                        mf.add("value = " + "\"" + obj + "\"");
                    }
                    else
                    {
                        mf.add("value = " + obj);
                    }
                    mf.add("type = " + obj.getClass());
                    mf.add("modifiers = " + f.getModifiers());
                }
                catch(Exception ex)
                {
                }

                // Every declared field adds one entry, even when reading it failed.
                m.add(mf);
            }

        return m;
    }

    public static ArrayList getMethods(Object o, Class c, String filter)
    {
        Class cIn;
        Method methods[];
        int j;

        boolean filterContains = false;
        // A null filter keeps every method; otherwise a method is kept by name prefix,
        // case-sensitive.
        if(filter != null)
            filterContains = true;

        cIn = o.getClass();

        methods = cIn.getDeclaredMethods();

        if(c != null)
        {
            cIn = c;
            methods = cIn.getDeclaredMethods();
        }

        ArrayList mo = new ArrayList();
        ArrayList mu;

        if(methods != null)
        for(j=0; j<methods.length; ++j)
        {
            mu = new ArrayList();

            // non-matching methods still add an empty entry
            if(!filterContains || methods[j].getName().startsWith(filter))
            {
                mu.add("toString = " + methods[j].toString());
                mu.add("name = " + methods[j].getName());
            }

            mo.add( mu );
        }

        return mo;
    }

    private void closeWindowImagePreview()
    {
        if(m_MImagePreview != null)
        {
            // Hidden before its resources are released; does nothing when there is no preview.
            m_MImagePreview.setVisible(false);
            m_MImagePreview.releaseResources();
        }
    }


    private boolean isGreaterThanMinZoom()
    {
        // True only when the current font size is strictly above maxFontSize; the next method also
        // accepts equality.
        if(MFont.fontSize > maxFontSize)
            return true;
        else
            return false;
    }

    private boolean isGreaterThanOrEqualMinZoom()
    {
        if(MFont.fontSize >= maxFontSize)
            return true;
        else
            return false;
    }

    private boolean isGreaterThanWindow()
    {
        return isGreaterThanMinZoom();
    }

    private void closeImagePreview()
    {
        // Closes by sending the Esc key, unlike closeWindowImagePreview, which hides and releases
        // the view directly.
        sendKey("Esc");
    }

    private void closeBrowser()
    {
        if(isBrowserVisible())
        m_MBrowser.exit();
    }

    private boolean isGridVisible()
    {
        // mGrid starts null and must be assigned before this is called.
        return mGrid.isVisible();
    }

    private void debugWindowChanges()
    {
        // Every slot below mIndex must be non-null.
        for(int i=0; i<=mIndex-1;++i)
       {
            mWindows[i].debugWindowChanges();
       }
    }

    private boolean isCtrlPressed(KeyEvent ke)
    {
        // 0x1000 is KeyEvent.META_CTRL_ON.
        return (ke.getMetaState() & 0x1000) != 0;
    }

    private boolean isAltPressed(KeyEvent ke)
    {
        return ke.isAltPressed();
    }

    private boolean isAltPressedInMetastate(KeyEvent ke)
    {
        return (ke.getMetaState() & KeyEvent.META_ALT_ON) != 0;
    }

    private boolean handleCtrlNumberAsFunctionKey(int keyCode, boolean shift)
    {
        String s;

        // key codes 7..16 are the digits 0..9, sent as F1..F10 (0 -> F10)
        if(keyCode >= 7 && keyCode <= 16)
        {
            // Example: keyCode 8 gives "1" and "F1"; keyCode 7 gives "0" and "F10".
            s = "" + (char)(keyCode - 7 + '0');
            s = "F" + (s.equals("0") ? "10" : s);

            if(shift)
            {
                s = MxKeyboard.getShiftAltCtrlPrefix(shift, false, false) + s;
            }
            sendKey(s);

            // True means the key was handled and must not be processed further.
            return true;
        }

        else if(keyCode == 69)
        {
            if(shift)
            sendKey("Shift+F11");
            else
            sendKey("F11");


            return true;
        }

        else if(keyCode == 70)
        {
            if(shift)
            sendKey("Shift+F12");
            else
            sendKey("F12");

            return true;
        }

        return false;
    }

    private void generateBarCode()
    {
            Intent intent;
            intent = new Intent("com.google.zxing.client.android.ENCODE");

            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", "ABC-abc-1234");
            intent.putExtra("ENCODE_FORMAT", "CODE_128");

            intent.putExtra("ENCODE_SHOW_CONTENTS", false);

            // The result comes back to the activity's onActivityResult with request code 6.
            MGlobal.getActivity().startActivityForResult(intent, 6);
    }

    static void connectProxy()
    {
        String request;
        String line, contentToShow;
        StringBuffer errorReadLines;
        int k;

        Socket socket;
        OutputStream os;
        OutputStreamWriter osw;
        InputStream is;
        InputStreamReader isr;
        BufferedReader br;

        // Sends an HTTP CONNECT and reads until the server closes the connection. Any reply,
        // including an error status, is shown as "Proxy ok"; only an exception gives "Proxy ko".
        request = "CONNECT start.vendor.example:443 HTTP/1.0" + "\r\n\r\n";

        try
        {
            socket  = new Socket("proxy.vendor.example", 8080);
            os      = socket.getOutputStream();
            osw     = new OutputStreamWriter(os);
            osw.write(request);
            osw.flush();

            is      = socket.getInputStream();
            isr     = new InputStreamReader(is);
            br      = new BufferedReader(isr);

            k               = 0;
            errorReadLines  = new StringBuffer();

            // Lines are joined with "\n", with no separator before the first or after the last.
            while((line = br.readLine()) != null)
            {
                if(k != 0)
                    errorReadLines.append("\n");

                errorReadLines.append(line);
                k++;
            }

            osw.close();
            br.close();

            socket.close();

            contentToShow  = errorReadLines.toString();
            MGlobal.application.showInfo("Proxy ok", contentToShow);
        }
        catch(Exception ex)
        {
            contentToShow  = Log.getStackTraceString(ex);
            MGlobal.application.showInfo("Proxy ko", contentToShow);
        }
    }

    private static void createButtonDescriptions()
    {
        return;
    }

    private void enableShowMagicButtonsOnNavigatore()
    {
    }

    private void disableShowMagicButtonsOnNavigatore()
    {
    }

    private void debugKeyboard()
    {
    }


    /**
     * Only leaf views are drawn; a ViewGroup's own draw, e.g. its background, is never called.
     */
    private static void drawChildren(ViewGroup vg, Canvas gcE)
    {
       for(int i=0; i< vg.getChildCount(); ++i)
       {
             View currentComponent = vg.getChildAt(i);

             if(currentComponent instanceof ViewGroup)
                drawChildren((ViewGroup) currentComponent, gcE);
             else
                 currentComponent.draw(gcE);
       }
    }


    private int[] getBoundsWindowImagePreview()
    {
        int[] iBounds = {0, 0, 0, 0};
        int[] iBoundsInCells;

        if(m_MImagePreview != null)
        {
            // Pixel bounds are turned into cells by integer division, e.g. x 250 with column[1] 10
            // gives cell 25. When they equal the preview's stored cell bounds, all zeros come
            // back, the same as when there is no preview.
            iBounds[0]  = m_MImagePreview.getBoundsX() / MScreen.column[1];
            iBounds[1]  = m_MImagePreview.getBoundsY() / MScreen.row[1];
            iBounds[2]  = m_MImagePreview.getBoundsWidth() / MScreen.column[1];
            iBounds[3]  = m_MImagePreview.getBoundsHeight() / MScreen.row[1];

            iBoundsInCells = m_MImagePreview.getBoundsInCells();

            if(iBounds[0] == iBoundsInCells[0] && iBounds[1] == iBoundsInCells[1]
            && iBounds[2] == iBoundsInCells[2] && iBounds[3] == iBoundsInCells[3])
            {
                iBounds = new int[4];
            }
        }

        return iBounds;
    }

    private int getImagePreviewCurrentPosition()
    {
        // the lowest three bits hold the position
        return (m_ImagePreviewType & 7);
    }

    private int[] getImagePreviewPaddingBounds(int aLeft, int aRight, int aTop, int aBottom)
    {
        int left    = 0;
        int right   = 0;
        int top     = 0;
        int bottom  = 0;
        int position;

        position = getImagePreviewCurrentPosition();


        // Requires m_MImagePreview to be set. When the preview fits the screen all four values
        // stay 0. Example: screenHeight 1000, aTop 100, aBottom 50 give bottom 850.
        if(m_MImagePreview.isDimGreaterThanScreen())
        {
            bottom  = MGlobal.screenHeight - aTop   - aBottom;
            right   = MGlobal.screenWidth  - aLeft  - aRight;
        }
        else
        if(m_MImagePreview.isWidthGreaterThanScreen())
        {
            bottom  = m_MImagePreview.getPaddingTop();
            right   = MGlobal.screenWidth  - aLeft  - aRight;
            top     = bottom;
        }

            else
            if(m_MImagePreview.isHeightGreaterThanScreen())
            {
                right   = m_MImagePreview.getPaddingLeft();
                bottom  = MGlobal.screenHeight - aTop   - aBottom;
                left    = right;

            }

        // The order is right, bottom, left, top, not the order of the parameters.
        return new int[]{right, bottom, left, top};
    }

    private boolean isImagePreviewZoomSetted(int zoomMask)
    {
        // True when any bit of zoomMask is set in m_ImagePreviewType.
        if((m_ImagePreviewType & zoomMask) > 0)
            return true;
        return false;
    }

    public static int getScreenHeightMinusButtons()
    {
        int height = 0;

        // The bar height is subtracted only while the bar is visible, e.g. 1000 minus a 120 bar
        // gives 880.
        if(MScreen.isButtonViewVisible())
        {
            height = MScreen.getButtonView().getHeight();
        }

        return MGlobal.screenHeight - height;
    }

    public static int getScreenWidthMinusButtons()
    {
        int width = 0;

        if(MScreen.isRightButtonViewVisible())
        {
            width = MScreen.getRightButtonView().getWidth();
        }

         return MGlobal.screenWidth - width;
    }


    private void hideMagicButtons()
    {
        // 4 is View.INVISIBLE: the view keeps its layout space.
        MScreen.getMagicButtonView().setVisibility(4);
    }

    public static boolean isInsideLayer(int x, int y, int[] bounds)
    {
        int boundsX       = bounds[0];
        int boundsY       = bounds[1];
        int boundsWidth   = bounds[2];
        int boundsHeight  = bounds[3];

        // Both edges are inclusive, so a width of 10 at x 0 accepts x from 0 to 10.
        if(x >= boundsX && x <= boundsX + boundsWidth)
        {
            if(y >= boundsY && y <= boundsY + boundsHeight)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isInsideLayer(int x, int y, MLayer m_MLayer)
    {
        if(x >= m_MLayer.x  && x <= m_MLayer.x  + m_MLayer.width)
        {
            if(y >= m_MLayer.y && y <= m_MLayer.y + m_MLayer.height)
            {
                return true;
            }
        }

        return false;
    }

    private MWindow getWindowActive()
    {
        return getActiveWindow();
    }

    private MWindow getWindowFocused()
    {
        return getFocusedWindow();
    }

    private MWindow getWindowSelected(float x, float y)
    {
        MWindow w;

        // Scans from the last opened window down, so where windows overlap the top one wins. Only
        // slots 0 to mIndex-1 are in use.
        for (int i = mIndex - 1; i > -1; i--)
        {
            w = mWindows[i];

            if (w.isInsideBounds(x, y))
            {
                return w;
            }
        }

        return null;
    }
}
