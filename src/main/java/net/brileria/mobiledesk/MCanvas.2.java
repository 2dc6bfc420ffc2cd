package net.brileria.mobiledesk;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;

public class MCanvas extends View 
{
	private MCursor mCursor = null;
	private MLayer mCaret = null;
	
	// IMAGE PREVIEW
	private final int IMAGE_PREVIEW_TYPE_NO = 1;
	private final int IMAGE_PREVIEW_TYPE_NE = 2;
	private final int IMAGE_PREVIEW_TYPE_SE = 3;
	private final int IMAGE_PREVIEW_TYPE_SO = 4;
	/**
	 * Values 1 to 4 are corner positions and are not bits (3 is not 1|2). Values 8, 16, 32 and 64
	 * are single-bit flags that are ORed onto one position.
	 */
	private final int IMAGE_PREVIEW_TYPE_FULL_SCREEN = 8;			// Devono essere messi in OR
	private final int IMAGE_PREVIEW_TYPE_ZOOM_MIN = 16;
	private final int IMAGE_PREVIEW_TYPE_ZOOM_DOUBLE = 32;
	private final int IMAGE_PREVIEW_TYPE_ZOOM_FREE = 64;
	/**
	 * 19 = 16 | 3, so ZOOM_MIN combined with the SE position.
	 */
	private int m_ImagePreviewType = 19;
	private float m_ImagePreviewZoom = 1.0f;

    // MENU
    private int m_ContextMenuType = 1;
    private HashMap m_ContextMenuSettings = null;

    // Serve per disabilitare il suspend della app
    private boolean m_DisableSuspend = false;
    
    // CARET
    private int scrollType = 0;
	private boolean isCaretVisibleOnClient = false;
	private boolean isCaretVisibleOnServer = false;
	private boolean isTimerCaretRunning = false;
	private boolean isCaretBlinkEnabled = true;
	private boolean _isCaretInsideCellWithCaretVisible = true;
	private boolean _isNumericInputType = false;
	
	// INTESTAZIONE
	private String applicationTitleFromServer = "";

	// QUESTA VARIABILE CONTIENE IL NUMERO DI VOLTE CHE LA CLIENT SI E' COLLEGATA AL SERVER E IL SERVER NON ABBIA LEGGUTO NULLA
	private int mPingWithoutRead = 0;

	private ArrayList _activeButtons = null;
	Rect _dirt = null;

	private Handler timerCaret;
	private Runnable timerCaretRunnable;
	private Handler timerCursor;
	private Runnable timerCursorRunnable;

	public MCanvas() 
	{
	    // This uses the static application context rather than an Activity, so the view does not
	    // keep a reference to any Activity instance.
	    super(MobileDeskActivity.getStaticApplicationContext());

	    // SERVE PER GESTIRE I TASTI
	    this.setFocusable(true);
		// Without focus in touch mode, key events stop reaching the listener after the user
		// touches the screen.
		this.setFocusableInTouchMode(true);
		this.setOnKeyListener(new OnKeyListener() 
	    {
		    @Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
	    		int keyCodeAndroid = event.getKeyCode();
	    		int unicodeChar = event.getUnicodeChar();
			    
			    logKeyEvent("onKey", event);
		    	
			    if (event.getAction() == KeyEvent.ACTION_DOWN)
			    {	
			    	// Tasti freccia
			    	if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_RIGHT) 
			    	{
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Destra");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Destra");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendRightArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_LEFT) 
			    	{		 		
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Sinistra");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Sinistra");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendLeftArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_DOWN) 
			    	{
			   			// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Giu'");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Giu'");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendDownArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DPAD_UP) 
			    	{
			    		// Se SHIFT e' premuto mi comporto come i terminale
			    		if (event.isShiftPressed())
			    		{
			    			sendKey("Shift+Su");
			    			return true;
			    		}
			    		
			    		// Se CTRL e' premuto mi comporto come i terminale
			    		else if (isCtrlPressed(event))
			    		{
			    			sendKey("Ctrl+Su");
			    			return true;
			    		}
			    		
			    		else
			    		{
			    			sendUpArrow();
			    			return true;
			    		}
			    	}
			    	
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_ENTER)
			    	{
			    		sendKey("Invio");
					    return true;
			    	}
		 		
			   		// Backspace (Cancella)
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_DEL)
				    {
			    		if (event.isShiftPressed())
			    			sendKey("Shift+Backspace");
			    		else
			    			sendKey("Backspace");
				    	return true;
				    }
			    	
			   		// Zoom +
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_VOLUME_UP)
				    {
			    		// Volume keys are consumed and used as font zoom, so the system volume
			    		// does not change while this view has focus.
			    		zoomInFont();	
				    	return true;
				    }
			    	
				    // Zoom -
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_VOLUME_DOWN)
				    {
			    		zoomOutFont();
				    	return true;
				    }
			    	
			    	// TASTO BACK
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_BACK)
			    	{
			    		// Se la vista complete e' visibile
			    		if (MScreen.isCompleteButtonViewVisible())
	    		    	{
	    			    	// Nascondo i pulsanti funzione attivi
	    		    		hideActiveFunctionButtons();
	    		    		return true;
	    	    		}
	    		    	
			    		// Se il menu' e' visibile
	    		    	else if (MScreen.isMagicButtonViewVisible())
	    		    	{
	    		    		// Se non sono al primo livello
	    		    		if (MScreen.getMagicButtonView().isFirstLevel() == false)
	    		    		{
				    			// Go al livello precedente
				    			sendMagicLivelloPrecedente();	
	    		    		}
	    		    		return true;
	    		    	}
	    		    		
	    				// Se il canvas e' visibile
	    		    	else if (MScreen.isCanvasVisible())
	    		    	{
	    		    		// Se non ho il browser visibile
	    		    		if (isBrowserVisible() == false)
	    		    		{
	    		    			// Invio un ESC
	        		    		sendKey("Esc");
	    		    		}
	    		    		
	    		    		// Se il browser e' visibile
	    		    		else
	    		    		{
	    		    			// Invio un Backspace
	    		    			sendKey("Backspace");
	    		    		}
	    		    		// If none of the three views is visible, this branch returns nothing
	    		    		// and control reaches the final return false, so the system handles
	    		    		// BACK.
	    		    		return true;
	    		    	}
			    	}
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_SEARCH)
			    	{
			    		sendCtrlT();
			    		// Ctrl+T is sent, but returning false also lets the system process the
			    		// Search key.
			    		return false;
			    	}
			    	
			    	// Il tasto APP_SWITCH non viene gestito
			    	else if (keyCodeAndroid == KeyEvent.KEYCODE_APP_SWITCH)
			    	{
			    		return false;
			    	}
			    	
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
			    	else if (unicodeChar >= 0x20 && unicodeChar <= 0x7F) 
				    {
			    		boolean altPressed = isAltPressed(event);
			    		boolean ctrlPressed = isCtrlPressed(event);
					    sendASCII(unicodeChar, altPressed, ctrlPressed);	
					    return true;
				    }
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
				    
			    	
			    	
				    /************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
			    	else if (unicodeChar >= 0x80) 
				    {
					    // The cast keeps only 16 bits, so one char is sent per key press.
					    sendUnicode(new Character((char)unicodeChar) + ""); 
					    return true;
				    }
			    	/************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
			    	
			    	
			    	else
			    	{
			    		boolean altPressed = isAltPressed(event);
			    		boolean ctrlPressed = isCtrlPressed(event);
			    		boolean shiftPressed = event.isShiftPressed();

			    		// Se Ctrl o Alt sono premuti esempio Ctrl+C o Ctrl+A
			    		if (handleAltAndCtrlKey(keyCodeAndroid, altPressed, ctrlPressed, shiftPressed))
			    			return true;
			    		
			    		// Gestione della tastiera PC
			    		if (handlePCKeyboard(v, keyCode, event))
			    			return true;
			    	}
			    }
			    
			    else if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			    {
			    	/************************ I CARATTERI ASCII VANNO INVIATI COSI' ************************/
			    	/************************ I CARATTERI UTF VANNO INVIATI COSI' ************************/
		    		sendUnicode(event.getCharacters());
				    return true;
			    }
				    
			    return false;
		    }
		});

		this.setOnTouchListener(new OnTouchListener() 
		{
			ScaleGestureDetector scaleGestureHandler = new ScaleGestureDetector(MobileDeskActivity.m_ApplicationContext,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector sgd) {
					// The zoom checks take no argument, so the candidate size is written to
					// MFont.fontSize first and restored from scaling if it falls outside the
					// limit. The (int) cast truncates: at size 20 a factor of 1.04 gives 20.8,
					// which becomes 20, and nothing changes. Slow pinches on small fonts therefore
					// have no effect.
					float factor = sgd.getScaleFactor();
					int scaling = MFont.fontSize;
					int newValue = (int)(factor * MFont.fontSize);
					if (newValue < MFont.fontSize) {
						MFont.fontSize = newValue;
						if (isGreaterThanOrEqualMinZoom())
							zoomFont(MFont.fontSize);
						else
							MFont.fontSize = scaling;
					} else if (newValue > MFont.fontSize) {
						MFont.fontSize = newValue;
						if (isLessThanOrEqualMaxZoom())
							zoomFont(MFont.fontSize);
						else
							MFont.fontSize = scaling;
					}
					return true;
				}
			});
			GestureDetector baseGestureHandler = new GestureDetector(MobileDeskActivity.m_ApplicationContext,
					new GestureDetector.SimpleOnGestureListener() {
				public boolean isFirstScroll = false;

		        @Override public boolean onSingleTapConfirmed(MotionEvent ev) {
		            if (scaleGestureHandler.isInProgress()) return true; // Don't process pinching as clicking..
		            playSoundEffect(0);
					sendLeftMouseInPixel(ev.getX(), ev.getY());
		            return true;
		        }

		        @Override public boolean onDoubleTap(MotionEvent ev) {
		            if (scaleGestureHandler.isInProgress()) return true; 
					// The first double tap doubles the font. Once the font is larger than the
					// window, the next double tap fits the font to the window instead.
					if (isGreaterThanWindow())
						zoomToWindow();
					else 
					{
						MFont.fontSize *= 2;
						zoomFont(MFont.fontSize);
					}
		        	return true; 
		        }

	            @Override public void onLongPress(MotionEvent ev) {
	                if (scaleGestureHandler.isInProgress()) return;
					playSoundEffect(0);
					
					float x = ev.getX();
					float y = ev.getY();
					
					// Se sto mostrando una immagine
					if (isImagePreviewVisible() && MScreen.getCanvas().isInsideImagePreview(x, y)) 
					{
						MScreen.getCanvas().showRightMenuForImage();
					}
					
					else
					{
						HashMap hashMap = null;
						// Se ho selezionato l'area in cui e' possibile entrare il testo
						boolean isInsideInputCampo = MScreen.getCanvas().isInsideInputCampo(x, y);
						if (isInsideInputCampo)
						{
							hashMap = new HashMap();
							hashMap.put(1, isInsideInputCampo);
							// Se c'e' del testo selezionato nel campo
							boolean isInsideInputCampoConSelezioneTesto = MScreen.getCanvas().isInsideInputCampoConSelezioneTesto(x, y);
							if (isInsideInputCampoConSelezioneTesto)
								hashMap.put(2, isInsideInputCampoConSelezioneTesto);
						}
						// Mostro il menu'
						MScreen.getCanvas().showRightMenu(hashMap);
					}
	            }

	            @Override public boolean onScroll(MotionEvent start, MotionEvent current, float dx, float dy) {
		            if (scaleGestureHandler.isInProgress()) return true;
		            
		            float dirX = -dx;
		            float dirY = -dy;
		            // scrollType locks the whole gesture to the first mode chosen: 1 moves the
		            // origin, 2 sends arrow movements, 3 sends a page movement on ACTION_UP. A
		            // later scroll in another direction cannot switch modes until ACTION_UP resets
		            // it to 0.
		            if (!isInsideCursor)
		            {
		            	if (Math.abs(dirX) < Math.abs(dirY))
		            	{
		            		if (isScrollScreenVertical(dirX, dirY))
		            		{
		            			if (scrollType == 0) scrollType = 1;
				            	if (scrollType == 1) moveOriginFloat(dirX, dirY);
		            		}
		            		else
		            		{
		            			if (this.isFirstScroll) { playSoundEffect(0); this.isFirstScroll = false; }
		            			if (scrollType == 0) scrollType = 2;
		            			if (scrollType == 2) sendArrowMovement(dirX, dirY);
		            		}
		            	}
		            	else
		            	{
		            		if (isScrollScreenHorizontal(dirX, dirY))
		            		{
		            			if (scrollType == 0) scrollType = 1;
				            	if (scrollType == 1) moveOriginFloat(dirX, dirY);
		            		}
		            		else
		            		{
		            			if (this.isFirstScroll) { playSoundEffect(0); this.isFirstScroll = false; }
		            			if (scrollType == 0) scrollType = 3;
		            		}
		            	}
		            }
		            else
		            {
		            	// Se entrambi i movimenti hanno lo stesso segno
		            	if (Math.signum(diffXForCursor) == Math.signum(dirX))
		            		diffXForCursor += dirX;
		            	// Ripartire da zero se sono passato da ad operare nell'altra direzione
		            	else
		            		diffXForCursor = dirX;
		            	
		            	if (scrollType == 0) scrollType = 2;
    	            	if (scrollType == 2) sendHorizontalArrowMovement(diffXForCursor, 0);
    	            	
    	            	// Only the part smaller than one cell is kept for the next scroll. With
    	            	// cellWidth 10, an accumulated 25 is sent and 5 is carried over.
    	            	diffXForCursor = diffXForCursor % MScreen.cellWidth;
		            }
					resizeCaret();
		            invalidate();
		            return true;
	            }

		    });
		    // These fields belong to the touch listener. The gesture listener above reads and
		    // writes isInsideCursor and diffXForCursor through the enclosing instance.
		    float firstX = -1, firstY = -1;
		    float lastX = -1, lastY = -1;
		    boolean isToProcess = false;
		    boolean isLast = false;
		    boolean isMove = false;
		    long t1 = -1, t2 = -1;
		    private int state = 0;
		    private float diffXForCursor = 0; // Serve per la simulazione del drag with element
		    private boolean isInsideCursor = false; //  Serve per la simulazione del drag with element

		    private MotionEvent firstEvent;
		    private float firstEventX;
		    private float firstEventY;
		    private MotionEvent lastEvent;
		    private float lastEventX;
		    private float lastEventY;

		    @Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				// The DOWN and UP handling runs before the gesture detectors are fed. On DOWN,
				// isInsideCursor must be set before onScroll reads it. On UP, the page movement is
				// sent and scrollType is reset before the detectors see the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
		            this.firstEvent = event;
		            this.lastEvent = null;
		            this.firstEventX = this.firstEvent.getX();
		            this.firstEventY = this.firstEvent.getY();
		            this.lastEventX = 0;
		            this.lastEventY = 0;
		            
			    	if (mCursor != null && mCursor.isVisible())
			    	{
			    		// Se ho premuto dentro il cursore
		    			this.isInsideCursor = mCursor.isInsideBounds(this.firstEventX, this.firstEventY);

			    		// Blocco il timer
		                if (this.isInsideCursor)
			                stopTimerCursor();
		                
		                // Faccio ritornare inVisibile il cursore
			    		if (this.isInsideCursor == false)
			    			showCursor(false);
		            }
				}
		        
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
		            this.lastEvent = event;
		            this.lastEventX = this.lastEvent.getX();
		            this.lastEventY = this.lastEvent.getY();
		            
				    // PAGINA VERSO TOP | DOWN
				    if (scrollType == 3)
				    {
				    	// Siamo nella vista simbolica del terminale
				    	// Si tratta di un movimento da dare al server
				    	
				    	playSoundEffect(0);
				    	
				        float diffX = this.lastEventX - this.firstEventX;
				        float diffY = this.lastEventY - this.firstEventY;
					    
						// Only the total displacement from DOWN to UP is sent, not the
						// intermediate scroll steps.
						sendPageMovement(diffX, diffY);
				    }
				    
				    else if (scrollType == 2)
				    {
				    	playSoundEffect(0);
				    }

		            
		            // Per garantire il rilascio del cursore ad un certo punto
		            if (this.isInsideCursor)
		            {
		                // Faccio partire il timer
	                	restartTimerCursor();
		            }

	                
	                // Resetto scrollType per fare in modo che il controllo sopra passi
	                scrollType = 0;
	                this.isInsideCursor = false;
	                this.diffXForCursor = 0;
				}
		        
		        // Guardo dove ho premuto
		        result = baseGestureHandler.onTouchEvent(event);

		        boolean result2 = scaleGestureHandler.onTouchEvent(event);

		        // Se nessun gestore ha processato l'evento
		        if (!result && !result2) {
		            int eventType = event.getAction() & MotionEvent.ACTION_MASK;
		            switch (state) {
		                case 0: // Inattivo
		                    if (eventType == MotionEvent.ACTION_DOWN) {
		                        firstX = event.getX();
		                        firstY = event.getY();
		                        isToProcess = false;
		                        state = 1; // Cambio stato
		                    }
		                    break;
		            }
		        }

		        // The event counts as handled if either detector consumed it.
		        return result || result2;
		    }
		    
		    public boolean onTouchOld(View v, MotionEvent event) 
		    {
	    		int eventType = event.getAction() & MotionEvent.ACTION_MASK;

	    		if (eventType == MotionEvent.ACTION_DOWN)
			    {
			        firstX = event.getX();
			        firstY = event.getY();
			        isToProcess = false;
			    }
			    
			    else if (eventType == MotionEvent.ACTION_MOVE)
			    {
			        // Each move is measured from the previous point rather than from the DOWN
			        // point, so moveOriginFloat receives small steps.
			        if (lastX != -1 && lastY != -1)
			    	{
			        	firstX = lastX; firstY = lastY;
			    	}
			        lastX = event.getX();
			        lastY = event.getY();
			        isToProcess = true;
			        isMove = true;
			    }
			    
			    else if (eventType == MotionEvent.ACTION_UP)
			    {
			        if (lastX != -1 && lastY != -1)
			    	{
			        	firstX = lastX; firstY = lastY;
			    	}
			        lastX = event.getX();
			        lastY = event.getY();
			        isToProcess = true;
			        isLast = true;
	        		t2 = System.currentTimeMillis();
			    }
			    
			    // Se abbiamo abbastanza per fare qualcosa
			    if (isToProcess)
			    {
			        float diffX = lastX - firstX;
			        float diffY = lastY - firstY;
			        
			        if (isMove)
			        {
				        moveOriginFloat(diffX, diffY);
				        resizeCaret();
				        MCanvas.this.invalidate();
			        }
			        else
    				{
				    	// Calcolo colonna e riga della cella premuta
		    			int col = (int)((firstX - getOriginX()) / MScreen.cellWidth);
		    			// The row pitch includes the leading, and the column and row are sent
		    			// 1-based. With origin 0, cellWidth 12 and x = 30, the column is 2 and 3
		    			// is sent.
		    			int row = (int)((firstY - getOriginY()) / (MScreen.cellHeight + MScreen.leading));
				    	sendLeftMouse(col+1, row+1);
    				}
			    }
			    
			    // Sono nel processo di Up della mia azione
			    if (isLast)
			    {
			    	if (t1 == -1)
			    		t1 = System.currentTimeMillis();
			    	else
			        {
			    		t2 = System.currentTimeMillis();
			    		// Two UPs less than 500 ms apart, with no move in between, count as a
			    		// double tap. t1 then moves to the second tap, so a third quick tap pairs
			    		// with it.
			    		if (isMove == false && (t2 - t1) < 500)
			    		{
			    			// Se il font size corrente e' piu' grande di quello max dello schermo
			    	    	if (isGreaterThanWindow())
			    	    	{
			    	    		// Il font si adatta alla finestra
			    	    		zoomToWindow();
			    	    	}
			    	    	else
			    	    	{
			    	    		// Incremento il font ed effettuo uno Zoom del 200%
			    	    		MFont.fontSize *= 2;
			    	    		zoomFont(MFont.fontSize);
			    	    	}
			    		}
		    			
			    		t1 = t2;
			    		t2 = -1;
			        }
			    	
			    	firstX = -1; firstY = -1;
			        lastX = -1; lastY = -1;
			        isToProcess = false;
			        isLast = false;
			        isMove = false;
			    }
			    return false;
		    }
	    });		
		
		// This timer makes the caret blink
		this.timerCaret = new Handler();
		// Every 500 ms the caret toggles while the server reports it visible. If the current cell
		// does not allow a caret, it is only switched off and never back on.
		this.timerCaretRunnable = new Runnable() 
		{
			public void run() 
			{	
				if (isCaretVisibleOnServer)
			    {
					if (isCaretVisibleOnClient)
					{
						// Spegni cursore
						mCaret.setVisible(false, false);
						isCaretVisibleOnClient = false;
					}
					else
					{
						if (_isCaretInsideCellWithCaretVisible == true)
						{
							// Accendi cursore
							mCaret.setVisible(true, true);
							isCaretVisibleOnClient = true;
						}
					}
					
				    refreshCaret();
			    }
				// The runnable always reposts itself, so blinking continues for the life of the
				// Handler even while the server hides the caret.
				MCanvas.this.timerCaret.postDelayed(timerCaretRunnable, 500);
			}
		};
		// Handler() binds to the Looper of the thread running the constructor, so that thread must
		// have a Looper.
		this.timerCaret.postDelayed(timerCaretRunnable, 500);
		
		// This timer hides the cursor
		this.timerCursor = new Handler();
		// This runnable hides the cursor when run. It is scheduled only through
		// restartTimerCursor.
		this.timerCursorRunnable = new Runnable() 
		{
			public void run() 
			{
				showCursor(false);
			}
		};


	}

    private void changeSoftKeyboardVisibility(KeyEvent event) {
        // Only key-down events with code 129 toggle the soft keyboard. Every other event is
        // ignored.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != 129)
            return;
        MGlobal.application.toggleSoftKeyboard();
    }

    private void changeSoftKeyboardVisibility(KeyEvent event, boolean longPressed) {
        // A long press leaves the soft keyboard as it is.
        if (longPressed)
            return;
        MGlobal.application.hideSoftKeyboard();
    }

    private void _setCaretVisible(boolean visible)
	{
		if (visible)
			mCaret.setVisible(true, true);
		else
			mCaret.setVisible(false, false);
	}

	static void acquireContactFile()
	{
		acquireFile("text/x-vcard", "Acquisisci contatto da");
	}
	private static void acquireFile(String mimeType, String message)
	{
		Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_PICK);
        if (mimeType != null && mimeType.length() > 0)
        	intent.setType(mimeType);
        else
        	intent.setType("*/*");
        
        Intent chooser = Intent.createChooser(intent, message);  
        // All three acquire methods use request code 1000, so the result handler cannot tell
        // contact, image and generic picks apart by code alone.
        MobileDeskActivity.m_Activity.startActivityForResult(chooser, 1000);
	}
	static void acquireGenericFile()
	{
		acquireFile(null, "Acquisisci file da");
	}
	static void acquireImageFile()
	{
		acquireFile("image/*", "Acquisisci immagine da");
	}

}
