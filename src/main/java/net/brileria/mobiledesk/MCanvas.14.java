package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class MCanvas extends View {

	private String text = "Default";

	/**
	 * Classe che descrive un pulsante "magico", utilizzato nella pulsantiera
	 * magica.
	 */
	class MagicButtonDescription {
		public String categoria;
		public String codiceClick;
		public String corta;
		public String lunga;
		public String fileImmagine;

		/**
		 * Being private, this can only be built from code inside MCanvas, and as an inner class it
		 * needs an MCanvas instance.
		 */
		private MagicButtonDescription() {
		}

		@Override
		public String toString() {
			// lunga and fileImmagine are left out; toDebugString includes them.
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick
					+ ", Corta: " + corta;
		}

		/**
		 * Restituisce l'ascissa in cui il pulsante dovrebbe essere posizionato.
		 * 
		 * @return ascissa del pulsante
		 */
		public int getX() {
			// codiceClick must have at least four characters, digits in positions 2 and 3;
			// otherwise this throws. For example, "0312" gives x = 12.
			return Integer.parseInt(codiceClick.substring(2, 4));
		}

		/**
		 * Restituisce l'ordinata in cui il pulsante dovrebbe essere posizionato.
		 * 
		 * @return ordinata del pulsante
		 */
		public int getY() {
			// The first two digits of codiceClick are the row. For example, "0312" gives y = 3.
			// Shorter or non-numeric codes throw.
			return Integer.parseInt(codiceClick.substring(0, 2));
		}

		/**
		 * Restituisce una stringa con una descrizione più lunga e completa del
		 * pulsante, utilizzato per lo più per scrivere il pulsante nel log di
		 * debug.
		 * 
		 * @return descrizione del pulsante
		 */
		public String toDebugString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick
					+ ", Corta: " + corta + ", Lunga: " + lunga
					+ ", fileImmagine: " + fileImmagine;
		}
	}

	/**
	 * Classe che rappresenta i pulsanti utilizzati nelle pulsantiere del quick
	 * access e del desktop, oppure i pulsanti magici.
	 * 
	 * @see ButtonTableLayout
	 */
	public static class MButton extends Button {
		private boolean isKeyboardButton = false;
		private MButtonDescription description = null;
		private MagicButtonDescription magic = null;
		private String text = "";
		private boolean abilitato = true;
		private int graphicCode = 0;

		/**
		 * Imposta se il bottone è abilitato
		 * 
		 * @param newenabled
		 *            vero se abilitato, falso se disabilitato
		 */
		public void setAbilitato(boolean newenabled) {
			// Only stores the flag. It neither redraws nor changes isEnabled(), which is what
			// onDraw checks.
			this.abilitato = newenabled;
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare.
		 * 
		 * @param buttonDescription
		 *            descrizione del pulsante
		 */
		public void setDescription(MButtonDescription buttonDescription) {
			description = buttonDescription;
			// A null description clears the text, so a stale label is not drawn.
			if(description != null)
				setText(buttonDescription.descrizione);
			else 
				setText("");

		}

		/**
		 * Imposta la descrizione di un pulsante magico da disegnare.
		 * 
		 * @param md
		 *            descrizione del pulsante
		 */
		public void setMagicDescription(MagicButtonDescription md) {
			magic = md;
			// A null magic description clears the text; otherwise the short label is used.
			if(magic != null)
				setText(md.corta);
			else 
				setText("");

		}

		/**
		 * Abilita o disabilita il pulsante.
		 * 
		 * @param enabled
		 *            vero se abilitato, falso in caso contrario
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}

		/**
		 * Imposta un carattere da utilizzare come immagine del pulsante.
		 * 
		 * @param seed
		 *            codice del carattere
		 */
		public void setGraphicCharacter(int seed) {
			// Only stores the code; no redraw is requested.
			graphicCode = seed;

		}

		/**
		 * Imposta il pulsante come pulsante da tastiera, il cui testo viene
		 * scritto con il colore utilizzato dai pulsanti da tastiera.
		 * 
		 */
		public void setKeyboardButton() {
			isKeyboardButton = true;
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare, e il testo da
		 * utilizzare viene scelto tra quelli della descrizione.
		 * 
		 * @param buttondescription
		 *            descrizione del pulsante
		 */
		public void setLongDescription(MButtonDescription buttondescription) {
			description = buttondescription;
			// The text comes from the description's button form, unlike setVeryLongDescription,
			// which uses its list form.
			if(description != null)
				setText(buttondescription.getKeyTextForButton());
			else 
				setText("");
		}

		/**
		 * Imposta se il pulsante è premuto.
		 * 
		 * @param pressed
		 *            vero se è premuto, falso in caso contrario
		 */
		public void setPressedOverride(boolean pressed) {
			// The change is measured before super.setPressed, because isPressed() already returns
			// the new value afterwards; redrawing happens only when the pressed state actually
			// flips.
			boolean mustinvalidate = (!isPressed() && pressed)
					|| (isPressed() && !pressed);
			super.setPressed(pressed);
			if (mustinvalidate)
				invalidate();
		}

		/**
		 * Imposta il testo da utilizzare per il pulsante.
		 * 
		 * @param s
		 *            testo del pulsante
		 */
		public void setText(String s) {
			text = s;
		}

		/**
		 * Imposta la descrizione del pulsante da disegnare, e il testo da
		 * utilizzare viene scelto tra quelli della descrizione.
		 * 
		 * @param buttondescription
		 *            descrizione del pulsante
		 */
		public void setVeryLongDescription(MButtonDescription buttondescription) {
			description = buttondescription;
			if(description != null)
				setText(buttondescription.getKeyTextForList());
			else
				setText("");

		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Algoritmo per creare l'immagine del pulsante
			if (isPressed() && isEnabled())
				drawBackgroundGradient(canvas, true);
			else
				drawBackgroundGradient(canvas, false);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// The magic bar edge is drawn before the enabled check, so even an enabled button with
			// no description gets its border.
			if (isInsideMagicButtonBar()) {
				paint.setColor(MColor.CLR_BUTTON_MAGIC_EDGE.getRGB());
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
				paint.setStyle(Paint.Style.FILL);

			}
			if (isEnabled()) {
				// An enabled button with neither description shows only its background (and the
				// edge, inside a magic bar).
				if (description == null && magic == null)
					return;
				// Only enabled keyboard buttons use the LED color; disabled ones always use the
				// normal font color.
				if (!isKeyboardButton)
					paint.setColor(getFontColor().getRGB());
				else
					paint.setColor(MColor.getButtonLedColor().getRGB());

			} else {
				paint.setColor(getFontColor().getRGB());
			}
			if (isKeyboardButton) {
				String testo = getText();
				// A keyboard button with null or empty text draws nothing beyond the background.
				if (testo != null && !testo.equals("")) {
					// The icon area is inset by 10% on each side. For example, a 100x50 button
					// gives RectF(10, 5, 90, 45).
					float marginfactor = 0.1f;
					float size = 1 - marginfactor;
					if (testo.equals("Sinistra")) {
						_drawIconByIndex(
								210,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Destra")) {
						_drawIconByIndex(
								211,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Su")) {
						_drawIconByIndex(
								204,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Giu'")) {
						_drawIconByIndex(
								205,
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size));
					} else if (testo.equals("Invio")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						MCanvas.drawIconReturn(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("Esc")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						MCanvas.drawIconEscape(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("F10")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						MCanvas.drawIconF10(
								canvas,
								paint,
								new RectF(getWidth() * marginfactor,
										getHeight() * marginfactor, getWidth()
												* size, getHeight() * size),
								-1, foregroundcolor, 3);
					} else if (testo.equals("P")) {
						int foregroundcolor = getForegroundColorForNotArrowKey();
						MColor foregroundcolor2 = getForeground2ColorForNotArrowKey(true);
						// These two icons use a wider 20% inset. For example, a 100x50 button
						// gives RectF(20, 10, 80, 40).
						drawIconOpenButtons(
								canvas,
								paint,
								new RectF(getWidth() * 0.2f, getHeight() * 0.2f,
										getWidth() * 0.8f, getHeight() * 0.8f),
								-1, foregroundcolor, foregroundcolor2);
					} else if (testo.equals("T")) {
						int foregroundcolor = MColor.CLR_BUTTON_WINDOW_TESTO
								.getRGB();
						MColor foregroundcolor2 = getForeground2ColorForNotArrowKey(false);
						drawIconOpenVirtualKeyboard(
								canvas,
								paint,
								new RectF(getWidth() * 0.2f, getHeight() * 0.2f,
										getWidth() * 0.8f, getHeight() * 0.8f),
								-1, foregroundcolor, foregroundcolor2);
					} else if (testo.equals("LM")) {
					} else if (testo.equals("MM")) {
					} else if (testo.equals("RM")) {
					} else if (testo.equals("AB")) {

					} else {
						drawText(canvas, paint);
					}
				}
			} else {
				// Non-keyboard buttons skip text only when there is no text and no description of
				// either kind.
				if ((getText() == null || getText().equals(""))
						&& description == null && magic == null)
					return;
				drawText(canvas, paint);
			}

		}

	}

	/**
	 * Classe che rappresenta una pulsantiera, composta da due
	 * {@link ButtonTableLayout}. Come sempre, un {@link ButtonTableLayout}
	 * viene utilizzato per contenere un gruppo di pulsanti, mentre una
	 * <code>MButtonBar</code> crea una composizione di due o più
	 * <code>ButtonTableLayout</code>.
	 * 
	 * @see ButtonTableLayout
	 */
	public static class MButtonBar extends LinearLayout {

		private LinearLayout linearLayout = null;

		private TextView title = null;
		private ButtonTableLayout left = null;
		private ButtonTableLayout right = null;

		private boolean showButtonsNotInPad = false;

		private String name = "";
		private String level = "";

		private ImageView image = null;
		private View separator = null;
		private View glass = null;

		/**
		 * Interfaccia per ascoltare cambiamenti delle dimensioni del pulsante.
		 * 
		 */
		public interface MButtonBarSizeChangedListener {
			public void onSizeChanged(int w, int h, int oldw, int oldh);
		}

		private MButtonBarSizeChangedListener sizeChangedListener = null;
		private MButtonBarVisibilityListener visibilityListener = null;

		/**
		 * Interfaccia per ascoltare cambiamenti della visibilità del pulsante.
		 * 
		 */
		public interface MButtonBarVisibilityListener {
			public void setVisibility(int v);
		}

		/**
		 * Crea una nuova pulsantiera.
		 * 
		 * @param c
		 *            contesto dell'applicazione
		 */
		public MButtonBar(Context c) {
			this(c, false);
		}

		/**
		 * Crea una nuova pulsantiera.
		 * 
		 * @param c
		 *            contesto dell'applicazione
		 */
		public MButtonBar(Context c, boolean isMagicButtonBar) {
			super(c);

			// super is called directly because this class's own setOrientation changes the inner
			// row instead of the bar.
			super.setOrientation(LinearLayout.VERTICAL);

			// The bar stacks vertically: a one-pixel gray separator, the title, then a horizontal
			// row holding the left and right tables.
			separator = new View(c);
			separator.setBackgroundColor((new MColor(128, 128, 128)).getRGB());
			addView(separator, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));

			linearLayout = new LinearLayout(c);

			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			title = new TextView(c);
			title.setTextColor(MColor.getButtonBarTitleFontColor().getRGB());
			title.setBackgroundColor(MColor.getButtonBarTitleBackgroundColor()
					.getRGB());
			title.setText("");

			LinearLayout.LayoutParams lparamsTitle = null;
			lparamsTitle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(title);

			// The title stays hidden unless this is a magic bar or setTitleVisible is called
			// later.
			if (!isMagicButtonBar) {
				title.setVisibility(GONE);
			}

			left = new ButtonTableLayout(c);
			linearLayout.addView(left);

			right = new ButtonTableLayout(c);
			linearLayout.addView(right);

			LinearLayout.LayoutParams lparams = null;

			lparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(linearLayout);

			setFocusable(false);

			setFocusableInTouchMode(false);

			// Returning false leaves the event unconsumed, so normal touch handling still runs.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

		}

		public void createAndSetLeftButtons(ArrayList<MButtonDescription> al) {
			left.setButtonDescriptions(al, false, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void createAndSetLeftMagicButtons(
				ArrayList<MagicButtonDescription> al) {
			left.setMagicButtonDescriptions(al, true);
		}

		public void disableAllButtonsInRight() {
			right.disableAllServerButtons();
		}

		/**
		 * Disabilita un pulsante nella pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da disabilitare
		 */
		public void disableRightButton(MButtonDescription buttondesc) {
			// This does nothing when the description is not in the right table. invalidate is
			// needed because setAbilitato does not redraw.
			MButton b = getButtonInRight(buttondesc);
			if (b != null) {
				b.setAbilitato(false);
				b.invalidate();
			}
		}

		/**
		 * Abilita un pulsante della pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da abilitare
		 */
		public void enableButtonPresentInRight(MButtonDescription buttondesc) {
			right.enableButton(buttondesc);
		}

		/**
		 * Abilita un pulsante nella pulsantiera di destra.
		 * 
		 * @param buttondesc
		 *            pulsante da abilitare
		 */
		public void enableRightButton(MButtonDescription buttondesc) {
			MButton b = getButtonInRight(buttondesc);
			if (b != null) {
				b.setAbilitato(true);
				b.invalidate();
			}
		}

		@Override
		protected void finalize() throws Throwable {
			// This logs that the bar is being finalized before the superclass cleanup runs.
			MGlobal.writeLogInFinalize(this);
			super.finalize();
		}

		/**
		 * Restituisce il pulsante contenuto nella pulsantiera di destra che
		 * corrisponde alla descrizione.
		 * 
		 * @param clientbuttondescription
		 *            descrizione del pulsante cercato
		 */
		public MButton getButtonInRight(
				MButtonDescription clientbuttondescription) {
			return right.getButton(clientbuttondescription);
		}

		/**
		 * Ottiene l'altezza delle righe non vuote della pulsantiera di
		 * sinistra, sommata all'altezza del titolo.
		 * 
		 * @return altezza delle righe non vuote
		 */
		public int getHeightOfRowsNotEmpty() {
			// The title height is included so the result covers the whole visible bar, not just
			// the button rows.
			return left.getHeightOfRowsNotEmpty() + title.getHeight();
		}

		public int getLeftButtonHeight() {
			return left.getButtonHeight();
		}

		/**
		 * Restituisce il numero di bottoni presenti nella pulsantiera di
		 * sinistra.
		 * 
		 * @return numero di bottoni nella pulsantiera di sinistra
		 */
		public int getLeftButtonNumber() {
			return left.getButtonNumber();
		}

		public int getLeftButtonWidth() {
			return left.getButtonWidth();
		}

		/**
		 * Restituisce il {@link ButtonTableLayout} corrente nella pulsantiera
		 * di sinistra,
		 * 
		 * @return {@link ButtonTableLayout} di sinistra
		 */
		public ButtonTableLayout getLeftButtons() {
			return left;
		}

		public int getLeftWidth() {
			return left.getWidth();
		}

		/**
		 * Restituisce il nome della pulsantiera.
		 * 
		 * @return nome della pulsantiera
		 */
		public String getName() {
			return name;
		}

		public int getNumberOfRowsNotEmpty() {
			return left.getNumberOfRowsNotEmpty();
		}

		/**
		 * Restituisce il numero di bottoni presenti nella pulsantiera di
		 * destra.
		 * 
		 * @return numero di bottoni nella pulsantiera di destra
		 */
		public int getRightButtonNumber() {
			return right.getButtonNumber();
		}

		/**
		 * Restituisce il {@link ButtonTableLayout} corrente nella pulsantiera
		 * di destra,
		 * 
		 * @return {@link ButtonTableLayout} di destra
		 */
		public ButtonTableLayout getRightButtons() {
			return right;
		}

		public int getRightWidth() {
			return right.getWidth();
		}

		@Override
		public void invalidate() {
			super.invalidate();
		}

		@Override
		public void invalidate(int l, int t, int r, int b) {
			super.invalidate(l, t, r, b);
		}

		@Override
		public void invalidate(Rect dirty) {
			super.invalidate(dirty);
		}

		/**
		 * Controlla se il pulsante è già presente nella pulsantiera di destra.
		 * 
		 * @param clientbuttondescription
		 *            pulsante di cui vogliamo sapere se è presente
		 * @return vero se il pulsante è presente, falso in caso contrario
		 */
		public boolean isButtonPresentInRight(
				MButtonDescription clientbuttondescription) {
			return right.isButtonPresent(clientbuttondescription);
		}

		public boolean isCloseOnButtonPressedSet() {
			return (left.isCloseOnButtonPressedSet() || right
					.isCloseOnButtonPressedSet());
		}

		/**
		 * Controlla se la pulsantiera è al 1º livello.
		 * 
		 * @return vero se è al 1º livello, falso in caso contrario
		 */
		public boolean isFirstLevel() {
			// A bar is first level when it has no level text or the level starts with "1/". For
			// example, "1/4" is first level and "2/4" is not.
			return level == null || level.trim().equals("")
					|| level.startsWith("1/");
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (MDefine.DEBUG_SCREEN_ROTATION) {
				MGlobal.writeLogAlways("Pulsantiera " + getName() + ": " + oldw
						+ " x " + oldh + " -> " + w + " " + h);
			}
			// The listener is notified only after the view has taken its new size.
			super.onSizeChanged(w, h, oldw, oldh);
			if (sizeChangedListener != null)
				sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Aggiorna i pulsanti delle pulsantiere di sinistra e di destra.
		 */
		public void refreshButtons(int elems, int rows, int totalXPixels,
				int totalYPixels) {
			// The two tables take different units: the left one gets element and row counts, the
			// right one the total pixel sizes.
			left.refreshButtons(elems, rows);
			right.refreshButtons(totalXPixels, totalYPixels);
		}

		@Override
		public void requestLayout() {
			super.requestLayout();
		}

		/**
		 * Imposta i pulsanti della pulsantiera sia di sinistra che quella di
		 * destra.
		 * 
		 * @param elemsLeft
		 *            numero di pulsanti di sinistra per riga
		 * @param rowsLeft
		 *            numero di righe di sinistra
		 * @param elemsRight
		 *            numero di pulsanti di destra per riga
		 * @param rowsRight
		 *            numero di righe di destra
		 */
		public void setButtons(int elemsLeft, int rowsLeft, int elemsRight,
				int rowsRight) {
			// Both tables are emptied first, so old buttons do not remain next to the newly
			// created ones.
			left.removeAllViews();
			right.removeAllViews();
			left.setButtons(elemsLeft, rowsLeft);
			right.setButtons(elemsRight, rowsRight);
		}

		public void setCloseOnButtonPressed(boolean tochiudi) {
			left.setCloseOnButtonPressed(tochiudi, this);
			right.setCloseOnButtonPressed(tochiudi, this);
		}

		/**
		 * Imposta le dimensioni della pulsantiera.
		 * 
		 * @param totalXPixels
		 *            quantità di spazio orizzontale
		 * @param totalYPixels
		 *            quantità di spazio verticale
		 * @param space
		 *            larghezza della pulsantiera di sinistra
		 */
		public void setDimension(int totalXPixels, int totalYPixels, int space) {

			// The left table gets exactly space pixels and the right one the rest. For example,
			// total 800 and space 300 leave 500 on the right.
			int leftDimension = space;
			int rightDimension = totalXPixels - leftDimension;

			left.setDimension(leftDimension, totalYPixels);
			right.setDimension(rightDimension, totalYPixels);
			if (getLayoutParams() != null) {
				getLayoutParams().width = totalXPixels;
				// The title height is added on top of totalYPixels, so the buttons keep the full
				// requested height. Layout params are changed only if the bar already has them.
				getLayoutParams().height = title.getHeight() + totalYPixels;
				setLayoutParams(getLayoutParams());
			}
		}

		/**
		 * Imposta le dimensioni della pulsantiera disposta verticalmente.
		 * 
		 * @param totalXPixels
		 *            quantità di spazio orizzontale
		 * @param totalYPixels
		 *            quantità di spazio verticale
		 * @param space
		 *            altezza della pulsantiera di sinistra
		 */
		public void setDimensionVertical(int totalXPixels, int totalYPixels,
				int space) {

			int leftDimension = space;
			// Space is split along the height. For example, total 600 and space 200 leave 400 for
			// the right table.
			int rightDimension = totalYPixels - leftDimension;

			left.setDimension(totalXPixels, leftDimension);
			right.setDimension(totalXPixels, rightDimension);
			if (getLayoutParams() != null) {
				getLayoutParams().width = totalXPixels;
				// Unlike setDimension, the title height is not added here.
				getLayoutParams().height = totalYPixels;
				setLayoutParams(getLayoutParams());
			}

		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}

		/**
		 * Imposta la descrizione di un pulsante (a partire da un indice di riga
		 * e uno di colonna).
		 * 
		 * @param row
		 *            indice di riga (partendo da 0)
		 * @param col
		 *            indice di colonna (partendo da 0)
		 * @param desc
		 *            descrizione del pulsante da utilizzare per sostituzione
		 */
		public void setLeftButton(int row, int col, MButtonDescription desc) {
			left.setButtonDescription(row, col, desc);
		}

		public void setLeftButtons(ArrayList<MButtonDescription> al) {
			// The bar itself is used as the other bar whose right table is checked.
			setLeftButtons(al, this, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, con l'indicazione
		 * dell'altra pulsantiera da cui verrebbero spostati i pulsanti
		 * eventualmente già inseriti.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtons(ArrayList<MButtonDescription> al,
				MButtonBar other, boolean pressTheButton) {

			boolean showbnp = showButtonsNotInPad;
			// Every description is marked visible. If the other bar's right table already holds
			// it, that button is re-enabled there, and only then is the list handed to the left
			// table.
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			left.setButtonDescriptions(al, false, pressTheButton);
		}


		public void setLeftButtonsFromLeftWithoutOverWrite(
				ArrayList<MButtonDescription> al) {
			setLeftButtonsFromLeftWithoutOverWrite(al, this);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, ma non sostituisce
		 * le immagini già inserite, neanche tramite pulsanti
		 * precedentemente presenti nella pulsantiera di destra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtonsFromLeftWithoutOverWrite(
				ArrayList<MButtonDescription> al, MButtonBar other) {

			boolean showbnp = showButtonsNotInPad;
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			// The last argument is always true here, unlike setLeftButtons, where the caller
			// chooses it.
			left.setButtonDescriptions(al, false, true);
		}

		public void setLeftButtonsFromRightWithoutOverWrite(
				ArrayList<MButtonDescription> al) {
			setLeftButtonsFromRightWithoutOverWrite(al, this, false);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra, ma non sostituisce
		 * le immagini già inserite se in destra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftButtonsFromRightWithoutOverWrite(
				ArrayList<MButtonDescription> al, MButtonBar other,
				boolean pressTheButton) {

			boolean showbnp = showButtonsNotInPad;
			for (int i = 0; i < al.size(); i++) {
				MButtonDescription clientbuttonDescr = al.get(i);
				if (other.isButtonPresentInRight(clientbuttonDescr)) {
					other.enableRightButton(clientbuttonDescr);
					clientbuttonDescr.setVisibile(true);
				} else {
					clientbuttonDescr.setVisibile(true);
				}
			}

			// The left table receives the descriptions through its right-aware setter, passing
			// pressTheButton through.
			left.setButtonDescriptionsFromRight(al, false, true, pressTheButton);
		}

		/**
		 * Imposta i pulsanti della pulsantiera di sinistra.
		 * 
		 * @param al
		 *            lista dei pulsanti da utilizzare
		 */
		public void setLeftMagicButtons(ArrayList<MagicButtonDescription> al) {

			for (int i = 0; i < al.size(); i++) {
				MagicButtonDescription mbdesc = al.get(i);
			}

			left.setMagicButtonDescriptions(al, false);
		}

		/**
		 * Imposta il nome della pulsantiera.
		 * 
		 * @param name
		 *            nome da utilizzare
		 */
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setOrientation(int orientation) {
			if (linearLayout != null) {
				linearLayout.setOrientation(VERTICAL);
			}
		}

		/**
		 * Imposta la descrizione di un pulsante (a partire da un indice di riga
		 * e uno di colonna).
		 * 
		 * @param row
		 *            indice di riga (partendo da 0)
		 * @param col
		 *            indice di colonna (partendo da 0)
		 * @param desc
		 *            descrizione del pulsante da utilizzare per sostituzione
		 */
		public void setRightButton(int row, int col, MButtonDescription desc) {
			right.setButtonDescription(row, col, desc);
		}

		public void setRightButtons(ArrayList<MButtonDescription> al) {
			right.setButtonDescriptions(al, false, false);
		}

		public void setRightButtonsAsKeyboardButtons() {
			right.setRightButtonsAsKeyboardButtons();
		}

		public void setRightOnTouchEvent(boolean valoreTouch) {
			right.setReturnValueForOnTouchEvent(valoreTouch);
		}

		public void setShowButtonsNotInPad(boolean showbnp) {
			showButtonsNotInPad = showbnp;
		}

		/**
		 * Imposta il listener per controllare se le dimensioni del pulsante
		 * sono cambiate.
		 * 
		 * @param sizeChangedListener
		 *            nuovo listener da utilizzare
		 */
		public void setSizeChangedListener(
				MButtonBarSizeChangedListener sizeChangedListener) {
			this.sizeChangedListener = sizeChangedListener;
		}

		/**
		 * Imposta il testo del titolo della pulsantiera.
		 * 
		 * @param newtitle
		 *            nuovo titolo da utilizzare
		 */
		public void setTitle(String newtitle) {
			title.setText(newtitle);
		}

		/**
		 * Imposta il titolo della pulsantiera magica.
		 * 
		 * @param newtitle
		 *            titolo da utilizzare
		 */
		public void setTitleForMagic(String newtitle) {
			// Only the first colon splits the text. For example, "2/3:Menu" shows "Menu (2/3)" and
			// sets level to "2/3"; without a colon, level becomes empty.
			int pos = newtitle.indexOf(":");
			if (pos != -1) {
				String title = newtitle.substring(pos + 1, newtitle.length())
						.replace('\n', ' ');
				String pding = newtitle.substring(0, pos);
				this.title.setText(title + " (" + pding + ")");
				this.level = pding;
			} else {
				this.title.setText(newtitle);
				this.level = "";
			}
		}

		/**
		 * Imposta il titolo storico.
		 * 
		 * @param newtitle
		 *            titolo da utilizzare
		 */
		public void setTitleStoricoForMagic(String newtitle) {
			// The current title is read before it is replaced, so it ends up appended directly
			// after the new segments, with no separator.
			String altroTitolo = (String) this.title.getText();
			ArrayList<String> validStrings = new ArrayList<String>();
			MStringBuffer sb = new MStringBuffer();
			for (int i = 0; i < newtitle.length(); i++) {
				int cur = newtitle.charAt(i);
				// Character code 3 separates segments. Consecutive separators yield empty
				// segments, so "A", 3, 3, "B" gives "A -  - B".
				if (cur == 3) {
					validStrings.add(sb.toString());
					sb.delete();
				} else {
					if (cur == '\n') {
						sb.append(" ");
					} else {
						sb.append((char) cur);
					}
				}
			}
			// Only a non-empty trailing segment is kept, so a final separator adds no extra " - ".
			if (sb.length() > 0)
				validStrings.add(sb.toString());
			sb.delete();
			if (validStrings.size() > 0) {
				sb.append(validStrings.get(0));
			}
			for (int i = 1; i < validStrings.size(); i++) {
				sb.append(" - " + validStrings.get(i));
			}

			this.title.setText(sb.toString() + altroTitolo);
		}

		/**
		 * Imposta la visibilità dei titoli.
		 * 
		 */
		public void setTitleVisible() {
			title.setVisibility(VISIBLE);
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
		}

		/**
		 * Crea il listener per controllare la visibilità.
		 * 
		 * @param visibilityListener
		 *            nuovo listener da utilizzare
		 */
		public void setVisibilityListener(
				MButtonBarVisibilityListener visibilityListener) {
			this.visibilityListener = visibilityListener;
		}

		/**
		 * Imposta i colori della pulsantiera.
		 * 
		 */
		public void updateColors() {
			// name must not be null here. Only a bar named exactly "Magic" gets the magic title
			// colors.
			if (name.equals("Magic")) {
				title.setTextColor(MColor.CLR_MAGIC_TITOLO_TESTO.getRGB());
				title.setBackgroundColor(MColor.CLR_MAGIC_TITOLO_SFONDO.getRGB());
				title.invalidate();
			} else {
				title.setTextColor(MColor.getButtonBarTitleFontColor().getRGB());
				title.setBackgroundColor(MColor.getButtonBarTitleBackgroundColor().getRGB());
				title.invalidate();
			}
		}

		/**
		 * Aggiorna lo stato dei pulsanti nella pulsantiera.
		 * 
		 */
		public void updateEnableStateForClientButtons() {
			right.updateEnableStateForClientButtons();
		}


	}

}
