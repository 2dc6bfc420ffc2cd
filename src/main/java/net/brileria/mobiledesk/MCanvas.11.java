package net.brileria.mobiledesk;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import java.util.ArrayList;
import java.util.Vector;

public class MCanvas extends View{

	private int keyPressed = Integer.MIN_VALUE;
	private int keyReleased = Integer.MIN_VALUE;
	private float m_ImagePreviewZoom;

	class MagicButtonDescription {
		public String categoria;
		public String codiceClick;
		public String corta;
		public String fileImmagine;
		public String lunga;

		private MagicButtonDescription() {}

		// the click code holds the row in its first two digits and the column in the next two
		public int getX() {
			// Needs a click code of at least four digits. For example, "0312" gives column 12 and
			// row 3. Shorter or non-numeric codes throw.
			return Integer.parseInt(codiceClick.substring(2, 4));
		}

		public int getY() {
			return Integer.parseInt(codiceClick.substring(0, 2));
		}

		public String toDebugString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta + ", Lunga: "
					+ lunga + ", fileImmagine: " + fileImmagine;
		}

		@Override
		public String toString() {
			return "Categoria: " + categoria + ", CodiceClick: " + codiceClick + ", Corta: " + corta;
		}
	}

	/**
	 * Toggle the image preview between the minimal and the double zoom <br>
	 * Any other zoom state goes back to the minimal zoom
	 */
	public void zoomImagePreviewOnDoubleTap() {
		if (isImagePreviewZoomMin())
			setImagePreviewToZoomDouble();
		else if (isImagePreviewZoomDouble())
			setImagePreviewToZoomMin();
		else if (isImagePreviewFullScreen())
			setImagePreviewToZoomMin();
		else if (isImagePreviewZoomFree())
			setImagePreviewToZoomMin();
	}

	/**
	 * Scale the image preview using a scalefactor coming from pinch gesture
	 * @param scaleFactor the new zoom of the image preview
	 */
	public void zoomImagePreviewUsingScaleFactor(float scaleFactor) {
		resetImagePreviewTypeWithoutResetPosition();
		setImagePreviewType(64);
		// The pinch factor replaces the stored zoom instead of multiplying it.
		m_ImagePreviewZoom = scaleFactor; 
		setLayoutParamsForImagePreview();
	}
	/**
	 * Make the font larger
	 */
	public void  zoomInFont(){
		zoomFont(true);
	}

	/**
	 * Make the font smaller
	 */
	public void  zoomOutFont(){
		zoomFont(false);
	}
	
	/**
	 * Fit the screen contents to the windowsize
	 */
	public void zoomToWindow() {
		updateFontAndCalculateCells();
		resizeToolbar();
		resizeButtonbar();
		resizeCaret();
		checkOrigin();
		invalidate();
		resizeBrowser();
		resizeImagePreview();
		hideVirtualKeyboard();
	}
	
	static Handler timerRepeatKey = null;
	static Runnable runnableRepeatKey=null;
	public static class ButtonGridView extends GridView{
		int 		rows=0, 
					columns=0;
		int 		verticalSpacing = 2;
		private int horizontalSpacing = 2;
		private BaseAdapter adapter;
		final	Context context;
		int height;
		private int width;
		// adapter
		public BaseAdapter createAdapter(){
			// The adapter reads rows, columns, width and height each time a cell is built.
			// setButtons installs a fresh adapter so the grid rereads the cell count.
			BaseAdapter ret = new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
			        int cols = columns;
			        
			        int cellWidth = width / cols - 
			        		verticalSpacing 
					        ;
			        
			        // getView is only called for positions below rows * columns, so rows is never
			        // zero here. Height 100, 4 rows and spacing 2 give (100 - 6) / 4 = 23.
			        int cellHeight = (height - 
			        		(verticalSpacing * (rows-1) 
			        		) ) / rows;

					ImageView dummyImageView = new ImageView(context);
					dummyImageView.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
					switch (position) {
						default:
							dummyImageView.setBackgroundColor(new MColor(255,0,255).getRGB());
							break;
					}
					return dummyImageView;
				}
				public long getItemId(int position) {return position;}
				public Object getItem(int position) {return position;}
				public int getCount() {return rows * columns;}
			};
			return ret;
		}
		
		// constructor
		public ButtonGridView(Context context){
			super(context);
			this.context = context;
			setHorizontalSpacing(horizontalSpacing);
			setVerticalSpacing(verticalSpacing);
			// Starts as a 1 by 1 view with no cells, since rows and columns stay zero until
			// setButtons.
			setDimension(1, 1);
			setBackgroundColor(new MColor(255,0,0).getRGB());
			
			adapter = createAdapter();
			setAdapter(adapter);
		}

		public void setButtons(int newRows, int newColumns){
			rows = newRows;
			columns = newColumns;

			setNumColumns(columns);

			adapter = createAdapter();
			setAdapter(adapter);
		}
		public void setDimension(int w, int h) {
			width = w;
			height = h;

			TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			params.height = h;
			params.width = w;
			setLayoutParams(params);
		}
	}
	
	public static class ButtonTableLayout extends TableLayout{
		private Context context;
		private int buttonHeight;
		private int buttonWidth;
		private int columns;
		private int rows;
		private int number;
		private int rowHeight;
		private int rowWidth;
		private int buttonMargin = 1;
		private int border = 1;
		boolean closeOnButtonPressed = false;
		OnClickListener clickListener;
		private OnLongClickListener longClickListener;
		MButtonBar buttonBarToCloseOnButtonPressed = null;
		private int width;
		private int height;
	    private int leftMargin;
	    private int topMargin;
		private boolean returnValueForOnTouchEvent = false;
		private int randomColor = Color.RED;
		public ButtonTableLayout(Context context1) {
			super(context1);
			context = context1;
			setBackgroundColor(getBackgroundColor());
		}
		private int getBackgroundColor() {
			return MColor.CLR_BUTTON_WINDOW_EDGE.getRGB();
		}

		private void setButtonToEllipsis(MButton lastButtonToEllipsis) {
			lastButtonToEllipsis.setDescription(MScreen.getCanvas()
					.getButtonDescription(-16));
			
			lastButtonToEllipsis.setText(". . .");
			
		}

		private void setButtonsInternal() {
			// With zero rows or columns the previous sizes are kept, which also avoids a division
			// by zero.
			if ( !(rows == 0 || columns == 0) ){
				// calculate button size
				buttonHeight = (height - (border * 2) - (rows * (buttonMargin*2)))/rows;
				// Integer division leaves slack. With width 100, border 1, margin 1 and 3 columns,
				// the button width is (100 - 2 - 6) / 3 = 30.
				buttonWidth = (width - border *2 - (columns * (buttonMargin*2)) )/ columns;
				// The slack is split to centre the rows, rounding up. Here 100 - 2 - 32 * 3 = 2
				// gives a left margin of 1, and a slack of 3 would give 2.
				int mod_width = (width - border *2 - ( buttonWidth+(2*buttonMargin) )*columns );
				int mod_height = (height - border *2 - ( buttonHeight+(2*buttonMargin) )*rows );

			    leftMargin = mod_width % 2 == 0 ? mod_width/2 : mod_width/2 + 1;
			    topMargin = 1;
			    rowWidth = width;
			    rowHeight = height/rows;
			}
		}
		public void clearButtonDescriptions() {

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if( iMButton == null) continue;
					iMButton.setDescription(null);
					iMButton.setMagicDescription(null);
				}
			}
		}

		public void disableAllServerButtons() {
			// disable all disableable server buttons
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.description.isServerButton()){
						if(isButtonDisableAble(iMButton) ){
							iMButton.setAbilitato(false);
						}
					}
				}
			}
		}

		public void enableButton(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						// Buttons match on tasto alone, and every matching button is made visible,
						// not only the first.
						if(iMButton.getDescription().tasto == bd.tasto){
							iMButton.description.setVisibile(true);
							// Reset view
							iMButton.invalidate();
						}
					}
				}
			}
		}

		public MButton getButton(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						if(iMButton.getDescription().tasto == bd.tasto){
							// Returns the first match in row-major order, or null when there is
							// none.
							return iMButton;
						}
					}
				}
			}
			return null;
		}

		public MButtonBar getButtonBar(){
			ViewParent myParent = ButtonTableLayout.this.getParent();

			int depth = 1;
			// Walks up the parents until an MButtonBar is found. Reaching the top returns null.
			while(myParent instanceof MButtonBar != true){
				if (myParent.getParent() != null){
					myParent = myParent.getParent();
				}else{
					return null;
				}
				depth++;
			}
			MButtonBar buttonBar = (MButtonBar) myParent;
			return buttonBar;
		}

		public int getButtonHeight() {
			return buttonHeight;
		}

		public int getButtonNumber(){
			return number;
		}

		public int getButtonWidth() {
			return buttonWidth;
		}

		/**
		 * x is the column and y is the row, the reverse of the nesting of the getChildAt calls.
		 */
		public MButton getChildIndex(int x, int y){
			TableRow tableRow = (TableRow)getChildAt(y);
			MButton button= (MButton) tableRow.getChildAt(x);
			return button;
		}

		public int getHeightOfRowsNotEmpty() {
			// For example, 2 filled rows of 25 pixels with a border of 1 give 2 * 25 + 2 = 52.
			return this.getNumberOfRowsNotEmpty() * rowHeight + border * 2;
		}

		public int getNumberOfRowsNotEmpty() {
			
			// Scans row by row and stops at the first empty button. An empty first cell means that
			// row does not count, but a partly filled row does. With 3 columns and 4 described
			// buttons the first gap is at row 1, column 1, so the result is 2. A full grid returns
			// rows.
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if( ! iMButton.isMagic()){
						if( iMButton.getDescription() != null ){
							continue;
						}
						return ii == 0 ? i: i + 1;
						
					}else{
						if( MButton.access$1(iMButton) != null){
							continue;
						}
						return ii == 0 ? i: i + 1;						
					}
				}
			}
			return rows;
			
		}
		public int getRowHeight() {
			
			// Before setButtons has computed a row height, the view's own height is used.
			return rowHeight != 0 ? rowHeight : this.getHeight();
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		public boolean isButtonDisableAble(MButton aMButton){
			if( aMButton.description.tasto == 505 ||
				aMButton.description.tasto == 610){
				return true;
			}else{
				return false;
			}
		}

		public boolean isButtonPresent(MButtonDescription bd) {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(iMButton.getDescription() != null) {
						if(iMButton.getDescription().tasto == bd.tasto){
							return true;
						}
					}
				}
			}
			return false;
		}

		public boolean isCloseOnButtonPressedSet() {
			return closeOnButtonPressed;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Returns false unless set otherwise, so touches reaching the layout itself are not
			// consumed.
			return returnValueForOnTouchEvent;
		}

		public void redraw() {
			// Each call swaps the background between red and green.
			if( randomColor == Color.RED){
				randomColor = Color.GREEN;
			}else{
				randomColor = Color.RED;
			}

			setBackgroundColor(randomColor);
		}
		/**
		 * These rows and columns shadow the fields and must not exceed the rows already built. The
		 * layout params here must stay the same as those built in setButtons.
		 */
		public void refreshButtons(int rows, int columns) {
			
			for (int i=0; i<rows; i++) {
				TableRow tableRow = (TableRow) getChildAt(i);
				for (int ii=0; ii<columns; ii++){

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
					tableRowParams.height = buttonHeight ;
					tableRowParams.width = buttonWidth;
					tableRowParams.leftMargin = buttonMargin;
					tableRowParams.rightMargin = buttonMargin;
					tableRowParams.topMargin = buttonMargin;
					tableRowParams.bottomMargin = buttonMargin;
					iMButton.setLayoutParams(tableRowParams);
				}
				
				TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
				tableLayoutParams.height = rowHeight;
				tableLayoutParams.width = rowWidth;
				tableLayoutParams.leftMargin = border;
				tableLayoutParams.leftMargin += leftMargin;
				tableLayoutParams.rightMargin = border;
				tableLayoutParams.topMargin = border;
				tableLayoutParams.topMargin += (i == 0 ? topMargin : 0);
				tableLayoutParams.bottomMargin = border;
				tableRow.setLayoutParams(tableLayoutParams);
			}
		}

		public void setButtonDescription(int x, int y, MButtonDescription newCode) {
			MButton iMButton = getChildIndex(x, y);
			if( iMButton != null)
				iMButton.setDescription(newCode);
		}

		public void setButtonDescriptions(ArrayList newButtonDescriptions, boolean verylong, boolean rightOrder) {
			setButtonDescriptions(newButtonDescriptions, verylong, false, rightOrder);
		}
		/**
		 * Fills buttons row by row from the top left. descriptionCounter counts every description
		 * read, visible or not, so at the end it is the index of the first description not
		 * handled.
		 */
		public void setButtonDescriptions(ArrayList newButtonDescriptions, boolean verylong, boolean append,
				boolean rightOrder) {
			int descriptionCounter = 0;
			MButton lastButtonToEllipsis = null;
			// Without append every button's description is cleared first, so buttons past the end
			// of the new list end up empty.
			if (!append)
				clearButtonDescriptions();

			// With rightOrder the last button becomes "..." before filling, whether or not any
			// descriptions end up left over.
			if (rightOrder) {
				// ... on last button
				TableRow tableRow = (TableRow)getChildAt(rows - 1);
				lastButtonToEllipsis  = (MButton)(tableRow.getChildAt(columns - 1));
				setButtonToEllipsis(lastButtonToEllipsis);
			}

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				boolean rowIsFull = false;
				int ii = 0;
				while (ii<columns){
					if(descriptionCounter == newButtonDescriptions.size()){
						break;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					// The reserved button is stepped over without using up a description.
					if(lastButtonToEllipsis != null && iMButton == lastButtonToEllipsis){
						ii++;
						continue;
					}

					// append new button description at first empty button
					if(append){
						if(iMButton.getDescription() != null){
							// too much buttons
							rowIsFull = true;
							break;
						}
					}

					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// an invisible description does not take a button
					if( bd.isVisibile() == false){
						descriptionCounter = descriptionCounter + 1;
						continue;
					}

					if (verylong == false)
						iMButton.setLongDescription(bd);
					else
						iMButton.setVeryLongDescription(bd);

					// Only descriptions with server type "I" change the enabled state, and
					// serverType must not be null here.
					if (bd.serverType.equals("I")) {
						iMButton.setAbilitato(bd.attivo);
					}

					// if button is the last button
					if(lastButtonToEllipsis == null && 
							i == rows - 1 && ii == columns-1 )
					{
						MButtonBar bar = getButtonBar();

						if( bar == MScreen.getButtonView() &&
							MScreen.isLayoutVertical() == true ){
							// place "..." on last button on right screen

							lastButtonToEllipsis = iMButton;

						}else if( bar == MScreen.getButtonView() &&
								MScreen.isLayoutVertical() == false )
						{
						}else if( bar == MScreen.getRightButtonView() &&
								  MScreen.isLayoutVertical() == true)
						{

						}
					}

					ii++;
					descriptionCounter = descriptionCounter + 1;
				}
				if(rowIsFull){
					break;
				}

				// check if all availbale information have been sent
				if(descriptionCounter == newButtonDescriptions.size()){
					break;
				}
			}
			// The ellipsis is decided after the fill only without rightOrder. For example, a 2x3
			// grid in vertical layout with 8 visible descriptions places 6 and finds 2 left, so
			// the sixth button becomes "..." and loses the description it just got.
			if(lastButtonToEllipsis != null && rightOrder == false){

				// if available Descriptions are still there, the user shall know it
				int visibleDescriptionsLeft = 0;
				for( int i = descriptionCounter; i < newButtonDescriptions.size(); i++){
					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(i);
					if( bd.isVisibile() == true){
						visibleDescriptionsLeft = visibleDescriptionsLeft + 1;
					}
				}

				// if yes, place "..." on last button on left screen
				if(visibleDescriptionsLeft > 0){
					setButtonToEllipsis(lastButtonToEllipsis);
				}
			}
		}

		public void setButtonDescriptionsFromRight(ArrayList newButtonDescriptions, boolean verylong, boolean append,
				boolean rightOrder) {
			int descriptionCounter = 0;
			MButton lastButtonToEllipsis = null;
			if (!append)
				clearButtonDescriptions();

			// Here the last button is only reserved and is not turned into "...".
			if (rightOrder) {
				// ... on last button
				TableRow tableRow = (TableRow)getChildAt(rows - 1);
				lastButtonToEllipsis  = (MButton)(tableRow.getChildAt(columns - 1));
			}

			// Fills from the bottom right backwards. It returns as soon as the list runs out or,
			// when appending, at the first occupied button.
			for (int i=rows-1; i > -1; i--){
				TableRow tableRow = (TableRow)getChildAt(i);

				int ii = columns-1;
				while (ii > -1){
					if(descriptionCounter == newButtonDescriptions.size()){
						return;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));
					if(lastButtonToEllipsis != null && iMButton == lastButtonToEllipsis){
						ii--;
						continue;
					}

					// append new button description at first empty button
					if(append){
						if(iMButton.getDescription() != null){
							// too much buttons
							return;
						}
					}

					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// an invisible description does not take a button
					if( bd.isVisibile() == false){
						descriptionCounter = descriptionCounter + 1;
						continue;
					}

					if (verylong == false)
						iMButton.setLongDescription(bd);
					else
						iMButton.setVeryLongDescription(bd);

					// if button is the last button
					if(lastButtonToEllipsis == null && 
							i == 0 && ii == 0 )
					{
						MButtonBar bar = getButtonBar();

						if( bar == MScreen.getButtonView() ){
							MScreen.isLayoutVertical();
						}
					}

					ii--;
					descriptionCounter = descriptionCounter + 1;
				}
			}
			if(lastButtonToEllipsis != null && rightOrder == false){

				// if available Descriptions are still there, the user shall know it
				int visibleDescriptionsLeft = 0;
				for( int i = descriptionCounter; i < newButtonDescriptions.size(); i++){
					MButtonDescription bd = (MButtonDescription) newButtonDescriptions.get(i);
					if( bd.isVisibile() == true){
						visibleDescriptionsLeft = visibleDescriptionsLeft + 1;
					}
				}

				// if yes, place "..." on last button on left screen
				if(visibleDescriptionsLeft > 0){
					setButtonToEllipsis(lastButtonToEllipsis);
				}
			}
		}
		public void setButtons(int rows, int columns) {
			this.rows = rows;
			this.columns = columns;
			number = rows*columns;

			if( !(columns == 0 || rows == 0)){
				setButtonsInternal();
				setBackgroundColor(getBackgroundColor());

				// add TableRows to TableTable
				for (int i=0; i < rows ; i++){

					TableRow newTableRow = new TableRow(context){
						@Override
						protected void onDraw(Canvas canvas) {
							super.onDraw(canvas);
						}
					};
					newTableRow.setBackgroundColor(getBackgroundColor());

					// add MButtons to TableRow
					for (int ii=0; ii < columns; ii++){
						MButton newMButton = new MButton(context);
						setOnClickListener(newMButton);

						TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
						tableRowParams.height = buttonHeight ;
						tableRowParams.width = buttonWidth;
						tableRowParams.leftMargin = buttonMargin;
						tableRowParams.rightMargin = buttonMargin;
						tableRowParams.topMargin = buttonMargin;
						tableRowParams.bottomMargin = buttonMargin;

						
						newTableRow.addView(newMButton, tableRowParams);
					}
					TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
					tableLayoutParams.height = rowHeight;
					tableLayoutParams.width = rowWidth;
					tableLayoutParams.leftMargin = border;
					tableLayoutParams.leftMargin += leftMargin;
					tableLayoutParams.rightMargin = border;
					tableLayoutParams.topMargin = border;
					tableLayoutParams.topMargin += (i == 0 ? topMargin : 0);
					tableLayoutParams.bottomMargin = border;
					this.addView(newTableRow, tableLayoutParams);				
				}
			}
		}
		public void setCloseOnButtonPressed(boolean b, MButtonBar buttonBar) {
			closeOnButtonPressed = b;
			buttonBarToCloseOnButtonPressed = buttonBar;
		}

		/**
		 * Only stores the size and updates params that are already set. Button sizes are derived
		 * from it in setButtons, so the size must be set before setButtons is called.
		 */
		public void setDimension(int w, int h) {
			width = w;
			height = h;
			if( getLayoutParams() != null){
				getLayoutParams().width = width;
				getLayoutParams().height = height;
				
				setLayoutParams(getLayoutParams());
			}
		}
		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			super.setLayoutParams(params);
		}
		public void setMagicButtonDescriptions(ArrayList newButtonDescriptions, boolean b) {
			setMagicButtonDescriptions(newButtonDescriptions, b, false);
		}

		public void setMagicButtonDescriptions(ArrayList newButtonDescriptions, boolean b, boolean append) {
			int descriptionCounter = 0;
			if(append == false)
				clearButtonDescriptions();

			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				int ii = 0;
				while (ii<columns){
					if(descriptionCounter == newButtonDescriptions.size()){
						return;
					}

					MButton iMButton = (MButton)(tableRow.getChildAt(ii));

					// append new button description at first empty button
					if(append == true){
						if(iMButton.getDescription() != null){
							// too much buttons
							return;
						}
					}

					MagicButtonDescription bd =
						(MagicButtonDescription) newButtonDescriptions.get(descriptionCounter);

					// A null entry uses up a description but no button, so the next entry goes to
					// the same button.
					if(bd != null){
						iMButton.setMagicDescription(bd);

						// button accounted for; go to next button
						ii++;
					}
					descriptionCounter = descriptionCounter + 1;
				}
			}
		}
		public void setOnClickListener(final MButton newMButton) {

			// The click and long-click listeners are created once and shared by all buttons of
			// this layout. Each button gets its own GestureDetector because its tap callbacks test
			// that button's description.
			if (clickListener== null)
			{
				clickListener = new OnClickListener() 
				{

					public void onClick(View v) {
					}

				};
			}
			if (longClickListener== null) 
			{

				longClickListener = new OnLongClickListener() {

					public boolean onLongClick(View v) {
						MButton button = (MButton)v;

						if (button.getDescription() == null)
							return false;

						return true;
					}

				};
			}
			newMButton.setOnClickListener(clickListener);
			newMButton.setOnLongClickListener(longClickListener);

			final GestureDetector gestureDetector = new GestureDetector(MobileDeskActivity.m_ApplicationContext,
					new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent event) {

					if (newMButton.getDescription() == null)
						return false;

					return true;
				}
				@Override
				public boolean onSingleTapConfirmed(MotionEvent event) {
					if (newMButton.getDescription() == null)
						return false;

					return true;
				}
			});
			// OnTouchListener forwards events to gestureDetector
			newMButton.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}

			});

		}

		public void setReturnValueForOnTouchEvent(boolean b) {
			returnValueForOnTouchEvent  = b;
		}

		public void setRightButtonsAsKeyboardButtons() {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){
					((MButton)(tableRow.getChildAt(ii))).setKeyboardButton();
				}
			}
		}
		public void stopTimerRepeatKey() {
			// The handler is static and shared by all layouts. Nulling it makes later calls do
			// nothing until a new handler is set.
			if( timerRepeatKey != null){
				timerRepeatKey.removeCallbacks(runnableRepeatKey);
				timerRepeatKey = null;
			}
		}
		public void updateEnableStateForClientButtons() {
			for (int i=0; i<rows; i++){
				TableRow tableRow = (TableRow)getChildAt(i);

				for (int ii=0; ii<columns; ii++){

					MButton button = (MButton)(tableRow.getChildAt(ii));

					if(button.description.tasto == -11){
						button.setAbilitato(true);
					}else if(button.description.tasto == -12){
						button.setAbilitato(true);

					}
				}
			}

			// redraw grid
			invalidate();
		}
	}
	
	class DebugKeyboard extends View{

		private String textKey = "";
		private int key = Integer.MIN_VALUE;
		private int yOffset = 0;
		private int maxLines = MGlobal.screenHeight;
		private Vector lines = new Vector();
		
		public DebugKeyboard() {
			super(MobileDeskActivity.getStaticApplicationContext());
			resetLines();
			
		}
		

		private void addLine(String s){
			// maxLines follows the screen height. When the log is full it restarts from the two
			// header lines instead of scrolling.
			if(lines.size() == maxLines){
				resetLines();
			}
			lines.addElement(s);
		}
		
		private String keyEventToString( String type,int key){
			String keyTemp = "";
			String ret = type + ": " + key + " (" + keyTemp + ")" ;
			return ret;
		}
		
		private void resetLines(){
			lines.removeAllElements();
			lines.addElement("Premere <0> per terminare");
			lines.addElement("");
		}	

		protected void keyPressed(int key){
			this.key = key;
			textKey = keyEventToString("pressed", key);
			addLine(textKey);
			
			repaint();
		}
		protected void keyReleased(int key){
			this.key = key;
			textKey = keyEventToString("released", key);
			addLine(textKey);
			repaint();
		}
		protected void keyRepeated(int key){
			this.key = key;
			textKey = keyEventToString("repeated", key);
			addLine(textKey);
			repaint();
		}
		public void onDrawn(Canvas canvas){}
		public void repaint(){
			invalidate();
		}
	}
}
