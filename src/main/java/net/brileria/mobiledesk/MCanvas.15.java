package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Vector;

public class MCanvas extends View {

    class MagicButtonDescription {
        public String categoria;
        public String codiceClick;
        public String corta;
        public String fileImmagine;
        public String lunga;

        private MagicButtonDescription() {
        }

        public int getX() {
            // Columns 2-3 of codiceClick are the X position and columns 0-1 the Y, so "0512" gives
            // x = 12 and y = 5. The code needs at least four characters, all digits, or parsing
            // throws.
            return Integer.parseInt(this.codiceClick.substring(2, 4));
        }

        public int getY() {
            return Integer.parseInt(this.codiceClick.substring(0, 2));
        }

        public String toString() {
            return "Categoria: " + this.categoria + ", CodiceClick: " + this.codiceClick + ", Corta: " + this.corta;
        }

        public String toDebugString() {
            return "Categoria: " + this.categoria + ", CodiceClick: " + this.codiceClick + ", Corta: " + this.corta + ", Lunga: " + this.lunga + ", fileImmagine: " + this.fileImmagine;
        }
    }

    static class ModeOnlyAppDialog extends AlertDialog {
        private static final int INI_POSITION_CENTER_NOT_USING_FIRST3ROWS = 1;
        private static final int INI_POSITION_CENTER_USING_FIRST3ROWS = 2;
        private static final int INI_POSITION_DEFAULT = 0;
        private static final int INI_POSITION_ORIGIN = 3;
        private static final CharSequence USER_POSITION_CENTER_NOT_USING_FIRST3ROWS = "Centrata";
        private static final CharSequence USER_POSITION_CENTER_USING_FIRST3ROWS = "Centra (incluse prime 3 righe)";
        private static final CharSequence USER_POSITION_DEFAULT = "Predefinita";
        private static final CharSequence USER_POSITION_ORIGIN = "Sposta in alto a sinistra";
        /**
         * userValues and userValuesToIniValues are parallel arrays and must keep the same length.
         * Each index is currently mapped to itself, so a list position and an ini value are the
         * same number.
         */
        private static CharSequence[] userValues = new CharSequence[]{"Predefinita", "Centrata"};
        private static int[] userValuesToIniValues = new int[]{0, 1};
        private int backgroundColor = -1;
        /**
         * These are opaque ARGB colours: black, light grey 0xFFCCCCCC and dark grey 0xFF444444.
         * backgroundColor -1 is white.
         */
        private int textColor = -16777216;
        private int textColorDisabled = -3355444;
        private int textColorInfo = -12303292;
        private TextView textWindowCentering = null;
        private CheckBox windowCentering = null;
        private Spinner spinnerWindowCentering = null;

        private int iniValueToUserValue(int iniValue) {
            int i = -1;
            // The loop does not stop at the first match, so if ini values repeat, the last index
            // that matches wins.
            for (int j = 0; j < userValuesToIniValues.length; j++) {
                if (userValuesToIniValues[j] == iniValue) {
                    i = j;
                }
            }
            return i;
        }

        /**
         * Returns -1 for a position outside the table, in the same way iniValueToUserValue returns
         * -1 for an unknown ini value.
         */
        final int userValueToIniValue(int userValue) {
            if (userValue >= 0 && userValue < userValuesToIniValues.length) {
                return userValuesToIniValues[userValue];
            }
            return -1;
        }

        public ModeOnlyAppDialog(Context context, String title, String pn) {
            super(context);
            // The button id -1 is DialogInterface.BUTTON_POSITIVE. The setting is saved only on
            // Ok, so cancelling leaves WINDOW_OPEN_POSITION unchanged.
            setButton(-1, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The spinner position is stored without going through userValueToIniValue.
                    // That is correct only while userValuesToIniValues maps each index to itself.
                    MScreen.WINDOW_OPEN_POSITION = ModeOnlyAppDialog.this.spinnerWindowCentering.getSelectedItemPosition();
                }
            });
            setTitle(title);
            this.windowCentering = new CheckBox(context);
            this.textWindowCentering = new TextView(context);
            this.spinnerWindowCentering = new Spinner(context);
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(1);
            mainLayout.setBackgroundColor(this.backgroundColor);
            LinearLayout first3rowsLayout = new LinearLayout(context);
            first3rowsLayout.setOrientation(1);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Orientation 1 is vertical.
            LinearLayout.LayoutParams pFirst = new LinearLayout.LayoutParams(-1, -2);
            pFirst.leftMargin = 5;
            pFirst.rightMargin = 5;
            first3rowsLayout.setLayoutParams(pFirst);
            this.textWindowCentering.setText("Posizione finestre");
            this.textWindowCentering.setBackgroundColor(this.backgroundColor);
            this.textWindowCentering.setTextColor(this.textColor);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
            // Gravity 16 is CENTER_VERTICAL.
            p.gravity = 16;
            this.textWindowCentering.setLayoutParams(p);
            ArrayList<CharSequence> spinnerItems = new ArrayList<>();
            for (int i = 0; i < userValues.length; i++) {
                spinnerItems.add(userValues[i]);
            }
            this.spinnerWindowCentering.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerItems));
            // The stored ini value is used directly as a spinner position, which relies on the
            // same one-to-one mapping.
            this.spinnerWindowCentering.setSelection(MScreen.WINDOW_OPEN_POSITION);

            final int spinnerId = this.spinnerWindowCentering.getSelectedItemPosition();
            this.spinnerWindowCentering.setBackgroundColor(this.backgroundColor);
            this.spinnerWindowCentering.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            first3rowsLayout.addView(this.spinnerWindowCentering);
            mainLayout.addView(first3rowsLayout);
            this.spinnerWindowCentering.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private int originalSpinnerId = spinnerId;

                public void onNothingSelected(AdapterView<?> adapterView) {
                }

                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    ModeOnlyAppDialog.this.spinnerWindowCentering.setSelection(position);
                }
            });
            ScrollView scrollView = new ScrollView(MGlobal.getActivity());
            scrollView.addView(mainLayout);
            setView(scrollView, 0, 0, 0, 0);
        }

        public ModeOnlyAppDialog(Context context, String title) {
            super(context);
            setTitle(title);
            setIcon(0);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            ListView listView = new ListView(context);
            final CharSequence[] items = userValues;

            ListAdapter adapter = new ArrayAdapter<CharSequence>(
                    getContext(),
                    android.R.layout.select_dialog_singlechoice, items) {
            };

            listView.setAdapter(adapter);
            // Choice mode 1 is single choice, so exactly one radio row shows as checked.
            listView.setChoiceMode(1);
            listView.setItemChecked(iniValueToUserValue(MScreen.WINDOW_OPEN_POSITION), true);
            listView.setSelection(iniValueToUserValue(MScreen.WINDOW_OPEN_POSITION));
            listView.setBackgroundColor(-1);
            // An alpha of 32 out of 255 keeps the row dividers faint against the white background.
            listView.getDivider().setAlpha(32);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                }
            });
            setView(listView, 0, 0, 0, 0);

        }
    }

    public class MCanvasInputConnection extends BaseInputConnection {
        private Editable editable = new SpannableStringBuilder();

        public MCanvasInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        /**
         * Committed text goes straight to sendUnicode and is never added to the editable buffer,
         * so every commit reaches the canvas at once.
         */
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("commitText(): '" + text + "' " + newCursorPosition);
            }
            MCanvas.this.sendUnicode(text);
            return true;
        }

        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a plain backspace is accepted, meaning text before the cursor and nothing after
            // it. Any other request ends the app through showErrorThenExit.
            if (beforeLength < 1 || afterLength != 0) {
                MGlobal.writeLogAlways("deleteSurroundingText(): " + beforeLength + " " + afterLength);
                showErrorThenExit();
            } else {
                MGlobal.writeLog("deleteSurroundingText(): " + beforeLength + " " + afterLength);
                // One DEL down/up pair (action 0 and action 1, key code 67) is sent whatever
                // beforeLength is, so a request for 3 characters still sends a single backspace.
                sendKeyEvent(new KeyEvent(0, 67));
                sendKeyEvent(new KeyEvent(1, 67));
            }
            return true;
        }

        public boolean finishComposingText() {
            MGlobal.writeLog("finishComposingText()");
            return super.finishComposingText();
        }

        public boolean sendKeyEvent(KeyEvent event) {
            MCanvas.this.logKeyEvent("sendKeyEvent()", event);
            return super.sendKeyEvent(event);
        }

        public Editable getEditable() {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getEditable(): '" + this.editable.toString() + "'");
            }
            return this.editable;
        }

        public CharSequence getTextBeforeCursor(int n, int flags) {
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getTextBeforeCursor(): " + n + " " + flags);
            }
            CharSequence ret = super.getTextBeforeCursor(n, flags);
            if (MDefine.DEBUG) {
                MGlobal.writeLog("getTextBeforeCursor() return: '" + ret + "' " + ret.length());
            }
            return ret;
        }

        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            MGlobal.writeLogAlways("setComposingText(): '" + text + "' " + newCursorPosition);
            // Empty or null composing text is accepted and ignored. Any real composition text ends
            // the app, because composition has no handling here.
            if (text != null && text.length() > 0) {
                showErrorThenExit();
            }
            return true;
        }

        private void showErrorThenExit() {
            // The flag is set before the keyboard is hidden and the exit alert is shown.
            MDefine.IME_TEXT_PREDICTION_ENABLED = true;
            MCanvas.hideVirtualKeyboard();
            String msg = "Composizione del testo non implementata. \n\nControllare impostazioni previsione testo di '" + MGlobal.getCurrentIMEInfo(false) + "'. ";
            MGlobal.writeLogAlways(msg);
            MGlobal.writeLogAlways("IME = " + MGlobal.getCurrentIMEInfo(true));
            MobileDeskApp.showAlertThenExit("MobileDesk", msg);
        }
    }

    public class MCharLayer extends MLayer {
        private char m_Char;
        private int m_Index;
        private String m_Characters = "";

        public MCharLayer(String chars) {
            this.m_Characters = chars;
        }

        public void draw(Canvas g) {

        }

        public void onDraw(Canvas g) {

        }

        public void paint(Canvas g) {

        }

        public void keyRepeated(int keyCode) {
            this.m_Index++;
            // The index wraps back to 0 once it reaches the length. With an empty character string
            // it never equals the length, so it is never reset.
            if (this.m_Index == this.m_Characters.length()) {
                this.m_Index = 0;
            }
            MCanvas.this.invalidate();
        }

        public char getCharacter() {
            return this.m_Char;
        }

        public void setCharacter(char c) {
            this.m_Char = c;
        }
    }

    public class Toolbar extends MLayer {
        int arrowWidth = 20;
        int widthInfo = (this.width - (this.arrowWidth * 4)) / 2;
        private int[] leftMenu = new int[4];
        private int[] rightMenu = new int[4];

        public int buttonNumber;
        public int buttonWidth;
        public int buttonHeight;
        public int buttonSpace;
        public int space;
        public int leftSpace;

        private Vector buttons = new Vector();

        private void updateMenu() {
            // The menu rectangles are {x, y, width, height} relative to the layer: a 4 x 4 cell
            // block at the left edge and another against the right edge of the layer width.
            this.leftMenu = new int[]{0, 0, MScreen.cellWidth * 4, MScreen.cellHeight * 4};
            this.rightMenu = new int[]{this.width - (MScreen.cellWidth * 4), 0, MScreen.cellWidth * 4, MScreen.cellHeight * 4};
            this.buttonNumber = 9;
            // Nine buttons share the canvas width with eight 1-pixel gaps. At a width of 1080,
            // each button is (1080 - 8) / 9 = 119 pixels wide and 238 high.
            this.buttonWidth = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) / this.buttonNumber;

            this.buttonHeight = this.buttonWidth * 2;

            this.buttonSpace = 1;
            // The pixels that do not divide evenly, 1 in the 1080 example, are split. Half goes
            // before the first button, which roughly centres the row.
            this.space = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) % this.buttonNumber;
            this.leftSpace = this.space / 2;
        }

        public Toolbar(int tx, int ty, int tw, int th) {
            super(tx, ty, tw, th);
            updateMenu();
        }

        public void draw(Canvas g) {
            setColor(g, new MColor(0, 255, 0));
            fillRect(g, this.x, this.y, MCanvas.this.getWidth(), MCanvas.this.getHeight());
        }

        public void paintButtons(Canvas g) {
            int tx = this.x + this.leftMenu[0];
            int ty = this.y;

            this.buttonNumber = 9;

            // The sizes are recomputed at paint time from the current canvas width, so the buttons
            // follow size changes that happen after setBounds.
            this.buttonWidth = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) / this.buttonNumber;
            this.buttonHeight = this.buttonWidth * 2;

            this.buttonSpace = 1;
            this.space = (MCanvas.this.getWidth() - (this.buttonNumber - 1)) % this.buttonNumber;
            this.leftSpace = this.space / 2;

            int kx = tx + this.leftSpace;

            for (int i = 0; i < this.buttonNumber; i++) {
                setColor(g, new MColor(210, 210, 210));
                fillRect(g, kx, ty, this.buttonWidth, this.buttonHeight);
                setColor(g, new MColor(255, 0, 0));
                // Width and height are reduced by one so the outline falls on the last filled
                // pixel instead of just outside it.
                drawRect(g, kx, ty, this.buttonWidth - 1, this.buttonHeight - 1);

                MGraphicCharacter.p.setColor(new MColor(0, 0, 0).getRGB());
                MGraphicCharacter.p.setStyle(Paint.Style.STROKE);

                MGraphicCharacter.drawLeftTriangle(g, kx, ty, this.buttonWidth, this.buttonHeight);
                kx += this.buttonWidth + this.buttonSpace;
            }
        }

        protected void pointerReleased(int px, int py) {
            // The touch point is made relative to the layer because the menu rectangles are stored
            // relative to it. The left menu is checked first, so where the two overlap the left
            // one wins.
            int buttonAreaPx = px - this.x;
            int buttonAreaPy = py - this.y;
            if (MCanvas.isInsideLayer(buttonAreaPx, buttonAreaPy, this.leftMenu)) {
                MGlobal.m_Canvas.showLeftMenu();
            } else if (MCanvas.isInsideLayer(buttonAreaPx, buttonAreaPy, this.rightMenu)) {
                MGlobal.m_Canvas.showRightMenu();
            }
        }

        public void setActiveKeys(Vector b) {
            this.buttons = b;
        }

        public void setBounds(int tx, int ty, int tw, int th) {
            super.setBounds(tx, ty, tw, th);
            // The menu rectangles depend on the layer width, so they are rebuilt on every bounds
            // change as well as in the constructor.
            updateMenu();
        }
    }

    public class WindowCell {
        /**
         * A cell starts with no window and both inner coordinates at -1.
         */
        MWindow window = null;
        int xInsideWindow = -1;
        int yInsideWindow = -1;
    }
}
