package net.brileria.mobiledesk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

/**
 * One server window. Position and size are in cells; the four planes (characters, modes = colour
 * code C*, types = AVE_* bits, stamps) are indexed [row][column] and sized to the screen grid,
 * and the server's write commands fill them. Pixel bounds are set by MCanvas.
 */
public class MWindow extends MLayer {

	public char[][] characters;
	public int[][] modes;
	public int[][] types;
	public int[][] stamps;
	public boolean[] rowChanged;
	public boolean changed = false;
	public Vector buttons = new Vector();

	private int column, row, columns, rows;
	private int number, type = MCommonDefine.TIPOFIN_BASE, father = -1, border, image, pixelsFather;
	private String title = "";
	private Bitmap backgroundImage;

	public MWindow(int column, int row, int columns, int rows) {
		super(0, 0);
		setPosition(column, row);
		setDimension(columns, rows);
		characters = new char[rows][columns];
		modes = new int[rows][columns];
		types = new int[rows][columns];
		stamps = new int[rows][columns];
		rowChanged = new boolean[rows];
	}

	/* Pulsanti della finestra: tipo ("C", "A", "S", "I"), tasto, testi */
	public static class MButton {
		public String type = "";
		public String key = "0";
		public String face = "";
		public String tooltip = "";
		public String multiple = "";
		public int number;
		public boolean enable = true;

		public int getKeyToInt() {
			try {
				return Integer.parseInt(key.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public String getMultiple() {
			return multiple;
		}
	}

	protected void onBoundsChange(Rect b) {
		x = b.left;
		y = b.top;
		width = b.width();
		height = b.height();
	}

	private int colorIndex() {
		return (type >= 0 && type < MColor.MAX) ? type : MCommonDefine.INDICEFIN_BASE;
	}

	/* Colori {testo, sfondo} della cella per codice colore (mode) e attributi (type) */
	private static MColor[] getColors(int mode, int attr, int t) {
		MColor p = null, s = null;
		switch (mode) {
		case MCommonDefine.CHINT: p = MColor.CLR_CHINT_P[t]; break;
		case MCommonDefine.CBOT: p = MColor.CLR_CBOT_P[t]; s = MColor.CLR_BUTTON_WINDOW_SFONDO; break;
		case MCommonDefine.CBOTDISABIL: p = MColor.CLR_CBOT_DIS_P[t]; s = MColor.CLR_BUTTON_WINDOW_SFONDO; break;
		case MCommonDefine.CPUNT: p = MColor.CLR_CPUNT_P[t]; s = MColor.CLR_CPUNT_S[t]; break;
		case MCommonDefine.CPUNTDISABIL: p = MColor.CLR_CPUNT_DIS_P[t]; s = MColor.CLR_CPUNT_S[t]; break;
		case MCommonDefine.CMON:
			if (MCommonDefine.IS_AVE_MONIN_SEL(attr)) { p = MColor.CLR_CMONIN_SEL_P[t]; s = MColor.CLR_CMONIN_SEL_S[t]; }
			else if (MCommonDefine.IS_AVE_MONIN(attr)) { p = MColor.CLR_CMONIN_P[t]; s = MColor.CLR_CMONIN_S[t]; }
			else { p = MColor.CLR_CMON_P[t]; s = MColor.CLR_CMON_S[t]; }
			break;
		case MCommonDefine.CMONDISABIL: p = MColor.CLR_CMON_DIS_P[t]; s = MColor.CLR_CMON_DIS_S[t]; break;
		case MCommonDefine.CMONPLACEHOLDER: p = MColor.CLR_CMONPLACEHOLDER_P[t]; s = MColor.CLR_CMONPLACEHOLDER_S[t]; break;
		case MCommonDefine.CDESMON: p = MColor.CLR_CDESMON_P[t]; s = MColor.CLR_CDESMON_S[t]; break;
		case MCommonDefine.CEVIDENZIATO: p = MColor.CLR_CNORMALT_P[t]; s = MColor.CLR_CNORMALT_S[t]; break;
		case MCommonDefine.CTITCOL: p = MColor.CLR_CTITCOL_P[t]; s = MColor.CLR_CTITCOL_S[t]; break;
		case MCommonDefine.CTITSEZ: p = MColor.CLR_CTITSEZ_P[t]; s = MColor.CLR_CTITSEZ_S[t]; break;
		case MCommonDefine.CLINK: p = MColor.CLR_CLINK_P[t]; s = MColor.CLR_CLINK_S[t]; break;
		case MCommonDefine.CLINKDISABIL: p = MColor.CLR_CLINK_DIS_P[t]; s = MColor.CLR_CLINK_S[t]; break;
		case MCommonDefine.CDISABIL: p = MColor.CLR_CNORM_DIS_P[t]; break;
		case MCommonDefine.CNORM_APP: p = MColor.CLR_CNORM_APP_P[t]; s = MColor.CLR_CNORM_APP_S[t]; break;
		case MCommonDefine.CHINT_APP: p = MColor.CLR_CHINT_APP_P[t]; s = MColor.CLR_CNORM_APP_S[t]; break;
		case MCommonDefine.CDISABIL_APP: p = MColor.CLR_CNORM_DIS_APP_P[t]; s = MColor.CLR_CNORM_APP_S[t]; break;
		case MCommonDefine.CVTIT: p = MColor.CLR_CVTIT_P; s = MColor.CLR_CVTIT_S; break;
		case MCommonDefine.CBAR: p = MColor.CLR_CBAR_P; s = MColor.CLR_CBAR_S; break;
		case MCommonDefine.CSIBAR: p = MColor.CLR_CSIBAR_P; s = MColor.CLR_CSIBAR_S; break;
		case MCommonDefine.CNOBAR: p = MColor.CLR_CNOBAR_P; s = MColor.CLR_CNOBAR_S; break;
		case MCommonDefine.CPSIBAR: p = MColor.CLR_CPSIBAR_P; s = MColor.CLR_CPSIBAR_S; break;
		case MCommonDefine.CPNOBAR: p = MColor.CLR_CPNOBAR_P; s = MColor.CLR_CPNOBAR_S; break;
		case MCommonDefine.CMENU: case MCommonDefine.CSIMENU: p = MColor.CLR_A_P; s = MColor.CLR_A_S; break;
		case MCommonDefine.CNOMENU: p = MColor.CLR_N_P; s = MColor.CLR_N_S; break;
		case MCommonDefine.CPSIMENU: p = MColor.CLR_PUNT_A_P; s = MColor.CLR_PUNT_A_S; break;
		case MCommonDefine.CPNOMENU: p = MColor.CLR_PUNT_N_P; s = MColor.CLR_PUNT_N_S; break;
		case MCommonDefine.CPSIMENU2: p = MColor.CLR_CPSIMENU2_P; s = MColor.CLR_CPSIMENU2_S; break;
		case MCommonDefine.CPNOMENU2: p = MColor.CLR_CPNOMENU2_P; s = MColor.CLR_CPNOMENU2_S; break;
		}
		// Colori non definiti dal tema: quelli normali della finestra
		return new MColor[] {p != null ? p : MColor.CLR_CNORM_P[t], s != null ? s : MColor.CLR_CNORM_S[t]};
	}

	/* Disegna sfondo, immagine, celle, bordo e titolo della finestra */
	public void draw(Canvas g) {
		Rect b = getBounds();
		int ox = b.left + MGlobal.m_Canvas.getOriginX();
		int oy = b.top + MGlobal.m_Canvas.getOriginY();
		int cw = MScreen.column[1];
		int rh = MScreen.row[1];
		int t = colorIndex();

		setColor(g, MColor.CLR_CNORM_S[t]);
		fillRect(g, ox, oy, b.width(), b.height());
		if (backgroundImage != null)
			g.drawBitmap(backgroundImage, null, new Rect(ox, oy, ox + b.width(), oy + b.height()), null);

		Paint text = new Paint();
		text.setTypeface(MFont.font);
		text.setTextSize(MFont.fontSize);
		text.setAntiAlias(true);
		int base = (int) -text.getFontMetrics().ascent;

		for (int r = 0; r < Math.min(rows, characters.length); r++) {
			for (int c = 0; c < Math.min(columns, characters[r].length); c++) {
				int mode = modes[r][c];
				// Cella mai scritta: resta lo sfondo della finestra
				if (mode == 0)
					continue;
				MColor[] colors = getColors(mode, types[r][c], t);
				int px = ox + c * cw;
				int py = oy + r * rh;
				if (backgroundImage == null || mode != MCommonDefine.CNORM) {
					setColor(g, colors[1]);
					fillRect(g, px, py, cw, rh);
				}
				char ch = characters[r][c];
				if (ch < ' ') {
					MGraphicCharacter.p.setColor(colors[0].getRGB());
					MGraphicCharacter.draw(g, ch, px, py, cw, rh);
				} else if (ch != ' ') {
					text.setColor(colors[0].getRGB());
					g.drawText(String.valueOf(MGlobal.convertFromMcodeToUnicode(ch)), px, py + base, text);
				}
				if (MCommonDefine.IS_AVE_SOTTOLINEATO(types[r][c])) {
					setColor(g, colors[0]);
					drawLine(g, px, py + rh - 1, px + cw, py + rh - 1);
				}
			}
		}

		if (border != 0 && border != MCommonDefine.FBORDO_NASCOSTO) {
			setColor(g, MColor.CLR_BORDO_SOLIDO != null ? MColor.CLR_BORDO_SOLIDO : MColor.CLR_RIQUADRO_CMON[t]);
			drawRect(g, ox, oy, b.width() - 1, b.height() - 1);
			// Titolo sulla riga del bordo superiore; un titolo che inizia con 2 non si vede
			if (title.length() > 0 && title.charAt(0) != '\u0002') {
				setColor(g, MColor.CLR_CVTIT_S);
				fillRect(g, ox, oy, b.width(), rh);
				text.setColor(MColor.CLR_CVTIT_P.getRGB());
				g.drawText(MGlobal.convertFromMcodeToUnicode(title), ox + cw, oy + base, text);
			}
		}
	}

	private void clearRow(int r, int n) {
		n = Math.min(n, characters[r].length);
		Arrays.fill(characters[r], 0, n, (char) 0);
		Arrays.fill(modes[r], 0, n, 0);
		Arrays.fill(types[r], 0, n, 0);
		Arrays.fill(stamps[r], 0, n, 0);
		rowChanged[r] = true;
	}

	public void clear() {
		clearRows(0, characters.length - 1);
	}

	/* Svuota l'area della vecchia e della nuova dimensione */
	public void clear(int oldRows, int oldColumns, int rows, int columns) {
		for (int r = 0; r < Math.min(Math.max(oldRows, rows), characters.length); r++)
			clearRow(r, Math.max(oldColumns, columns));
	}

	public void clearRows(int from, int to) {
		for (int r = from; r <= Math.min(to, characters.length - 1); r++)
			clearRow(r, Integer.MAX_VALUE);
	}

	public void debugWindowChanges() {
		StringBuffer sb = new StringBuffer("Finestra " + number + " changed=" + changed + ", righe modificate:");
		for (int r = 0; r < rowChanged.length; r++)
			if (rowChanged[r])
				sb.append(" " + r);
		MGlobal.writeLog(sb.toString());
	}

	/* Abilita i pulsanti elencati (tasti separati da 2), disabilita gli altri */
	public void enableButtons(String commandString) {
		Vector keys = new Vector(Arrays.asList(commandString.split("\u0002")));
		for (int i = 0; i < buttons.size(); i++) {
			MButton button = (MButton) buttons.elementAt(i);
			button.enable = keys.contains(button.key.trim());
		}
	}

	public Vector getButtons() {
		return buttons;
	}

	public MColor getCaretColor() {
		return MColor.CLR_CMONIN_P[colorIndex()];
	}

	public int getColumn() {
		return column;
	}

	public int getColumns() {
		return columns;
	}

	/* Nomi delle costanti di MCommonDefine con il prefisso dato: uguali a value, o bit contenuti in value */
	private static String getConstantNames(String prefix, int value, boolean bits) {
		StringBuffer sb = new StringBuffer();
		Field[] fields = MCommonDefine.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				int v = fields[i].getInt(null);
				if (fields[i].getName().startsWith(prefix) && (bits ? v != 0 && (value & v) == v : v == value))
					sb.append(sb.length() > 0 ? " " : "").append(fields[i].getName());
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}

	public int getFather() {
		return father;
	}

	public static String getModeToString(int mode) {
		return getConstantNames("C", mode, false);
	}

	public int getNumber() {
		return number;
	}

	public Rect getRectBounds() {
		Rect r = new Rect(getBounds());
		r.offset(MGlobal.m_Canvas.getOriginX(), MGlobal.m_Canvas.getOriginY());
		return r;
	}

	/* Area (senza origine) delle righe modificate dall'ultimo refresh, poi azzera le modifiche */
	public Rect getRectToRefresh() {
		Rect b = getBounds();
		Rect r = new Rect();
		if (changed) {
			for (int i = 0; i < Math.min(rows, rowChanged.length); i++)
				if (rowChanged[i])
					r.union(b.left, b.top + i * MScreen.row[1], b.right, b.top + (i + 1) * MScreen.row[1]);
		}
		setChangedFalseIfChanged();
		return r;
	}

	public int getRow() {
		return row;
	}

	public int getRows() {
		return rows;
	}

	public static String getSpecialCharToString(char ch) {
		String s = getConstantNames("AVA_", ch, false);
		return s.length() > 0 ? s : String.valueOf(MGlobal.convertFromMcodeToUnicode(ch));
	}

	public String getTitoloFinestraBaseToUnicode() {
		return MGlobal.convertFromMcodeToUnicode(title);
	}

	public int getType() {
		return type;
	}

	public String getTypeForInfo() {
		return type + " " + getConstantNames("TIPOFIN_", type, false);
	}

	public static String getTypeToString(int type) {
		return getConstantNames("AVE_", type, true);
	}

	public int getXOffsetInPixel() {
		return getBounds().left;
	}

	public int getYOffsetInPixel() {
		return getBounds().top;
	}

	public boolean isInsideBounds(float x, float y) {
		return isVisible() && getBounds().contains((int) x, (int) y);
	}

	public void refresh() {
		changed = true;
		Arrays.fill(rowChanged, true);
	}

	/* Ricalcola i pixel dopo un cambio di dimensione delle celle */
	public void refreshBounds() {
		int posX = column * MScreen.column[1];
		int posY = row * MScreen.row[1];
		setBounds(posX, posY, posX + columns * MScreen.column[1], posY + rows * MScreen.row[1]);
	}

	public void setBackgroundImage(String name) {
		backgroundImage = (name == null || name.length() == 0) ? null
				: BitmapFactory.decodeFile(MFileHandler.getImgVideoDir() + name);
	}

	public void setBorder(int border) {
		this.border = border;
	}

	/* Pulsanti separati da 3 (la stringa, chiusa da 1 nella trama, arriva senza: readString lo toglie), campi separati da 2: tipo, tasto, testo breve, testo lungo, multiple, abilitato ("1") */
	public void setButtons(String data) {
		buttons = new Vector();
		String[] list = data.split("\u0003");
		for (int i = 0; i < list.length; i++) {
			String[] f = (list[i] + "\u0002\u0002\u0002\u0002\u0002").split("\u0002", -1);
			if (f[0].length() == 0)
				continue;
			MButton button = new MButton();
			button.type = f[0];
			button.key = f[1];
			button.face = f[2];
			button.tooltip = f[3];
			button.multiple = f[4];
			button.enable = !f[5].equals("0");
			button.number = i;
			buttons.addElement(button);
		}
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setChangedFalseIfChanged() {
		if (changed) {
			changed = false;
			Arrays.fill(rowChanged, false);
		}
	}

	public void setDimension(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public void setFather(int father) {
		this.father = father;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setPixelsFather(int pixelsFather) {
		this.pixelsFather = pixelsFather;
	}

	public void setPosition(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVisible(boolean visible) {
		setVisible(visible, false);
	}

	/* Una finestra appena aperta diventa visibile al primo aggiornamento */
	public void setVisibleIfInvisible() {
		if (!isVisible()) {
			setVisible(true);
			refresh();
		}
	}

	/* Il grid dello schermo e' cambiato: ridimensiona i piani mantenendo il contenuto */
	public void updateDataStructuresByGrid(int newColumns, int newRows) {
		char[][] c = new char[newRows][newColumns];
		int[][] m = new int[newRows][newColumns];
		int[][] t = new int[newRows][newColumns];
		int[][] s = new int[newRows][newColumns];
		copy(characters, c);
		copy(modes, m);
		copy(types, t);
		copy(stamps, s);
		characters = c;
		modes = m;
		types = t;
		stamps = s;
		rowChanged = new boolean[newRows];
		refresh();
	}

	private static void copy(Object[] from, Object[] to) {
		for (int r = 0; r < Math.min(from.length, to.length); r++)
			System.arraycopy(from[r], 0, to[r], 0, Math.min(Array.getLength(from[r]), Array.getLength(to[r])));
	}
}
