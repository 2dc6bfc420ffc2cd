/*
 * Builds the login form shown before connecting: a vertical layout with a title bar, a help line,
 * labelled input fields and a bottom row holding the configure and connect buttons.
 * getLoginViewWithDecoration creates a fresh view, wraps it in an MDecorationView and keeps both
 * in static fields, replacing whatever an earlier call stored. Callers fill the fields with
 * setParameters, attach actions to the two buttons with setConfigRunnable and setConnettiRunnable,
 * and read the typed values back through the getters. The server, port and command fields are
 * hidden from the start, yet they still hold the text set by setParameters and their getters
 * return it.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MLoginView extends LinearLayout
{
	public static final String TEXT_TITLE        = "ACCESSO A BRILERIA LOCALE";
	public static final String TEXT_HELP         = "Inserire le credenziali al sistema operativo del server";
	public static final String TEXT_HELP_SUFFIX  = " (se necessario)";
	/**
	 * These four label texts are not final and are read only while a view is constructed, so
	 * changing one afterwards affects only views created later.
	 */
	public static       String TEXT_USER_PASS    = "Utente";
	public static       String TEXT_PASSWORD_PASS= "Password";
	public static       String TEXT_USER_OS      = "Utente" + " sistema operativo";
	public static       String TEXT_PASSWORD_OS  = "Password" + " sistema operativo";
	    
	/**
	 * Overwritten by every call to getLoginViewWithDecoration; each call builds a new pair instead
	 * of reusing the previous one.
	 */
	private static MLoginView        singleton            = null;
	private static MDecorationView   singletonDecoration  = null;

	private Button     title;
	private TextView   help;
	
	private EditText   fieldServer;
	private EditText   fieldPort;
	private EditText   fieldCommand;
	
	private TextView   labelLoginPass;
	private EditText   fieldLoginPass;

	private TextView   labelPasswordPass;
	private EditText   fieldPasswordPass;

	private TextView   labelLogin;
	private EditText   fieldLogin;
	
	private TextView   labelPassword;
	private EditText   fieldPassword;

	private TextView   labelDescription;
	private Button     config;
	private Button     connetti;
	
	// Rimane privato, usato solo dalla factory statica
	private MLoginView(Context context)
	{
		super(context);
        
        // Children are stacked top to bottom in the order of the addView calls below, so that
        // order fixes the on-screen order.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setOrientation(VERTICAL);
        
        title = new Button(context);
        title.setText(TEXT_TITLE);
        title.setBackgroundColor(MDecorationView.BUTTON_BACKGROUND_COLOR);
        title.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
        title.setGravity(Gravity.LEFT);
        
        addView(title);
        
        help = new TextView(context);
        help.setText(TEXT_HELP + TEXT_HELP_SUFFIX);
        help.setTextColor(MDecorationView.LABEL_COLOR);
        LayoutParams helpParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        helpParams.leftMargin = 5;
        helpParams.bottomMargin = 5;
        help.setLayoutParams(helpParams);
        
        addView(help);
        
        setBackgroundColor(Color.WHITE);
        
        TextView labelServer      = new TextView(context);
        labelServer.setText("Indirizzo");
        fieldServer  = MDecorationView.createInputField(context);

        TextView labelPort        = new TextView(context);
        labelPort.setText("Porta");
        fieldPort = MDecorationView.createInputField(context);

        TextView labelCommand     = new TextView(context);
        labelCommand.setText("Comando");
        fieldCommand = MDecorationView.createInputField(context);

        labelLoginPass     = new TextView(context);
        labelLoginPass.setText(TEXT_USER_PASS);
        fieldLoginPass = MDecorationView.createInputField(context);
        
        labelPasswordPass  = new TextView(context);
        labelPasswordPass.setText(TEXT_PASSWORD_PASS);
        fieldPasswordPass = MDecorationView.createInputField(context, true);

        labelLogin     = new TextView(context);
        labelLogin.setText(TEXT_USER_OS);
        fieldLogin = MDecorationView.createInputField(context);
        
        labelPassword  = new TextView(context);
        labelPassword.setText(TEXT_PASSWORD_OS);
        fieldPassword = MDecorationView.createInputField(context, true);

        // Stays empty until setParameters writes the target address into it, and is hidden below
        // together with the server, port and command rows.
        labelDescription = new TextView(context);
        labelDescription.setLayoutParams(MDecorationView.getLabelLayoutParams());

        // Added before the server row, so if it is ever made visible it sits directly under the
        // help line.
        addView(labelDescription);
        
        labelServer.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelServer);
        addView(fieldServer);
        
        labelPort.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelPort);
        addView(fieldPort);
        
        labelCommand.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelCommand);
        addView(fieldCommand);
        
        labelLoginPass.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelLoginPass);
        addView(fieldLoginPass);
        
        labelPasswordPass.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelPasswordPass);
        addView(fieldPasswordPass);
        
        labelLogin.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelLogin);
        addView(fieldLogin);
        
        labelPassword.setLayoutParams(MDecorationView.getLabelLayoutParams());
        addView(labelPassword);
        addView(fieldPassword);
        
        // Only the description and the server, port and command rows are hidden; both
        // user/password pairs stay visible. GONE also frees their space, so the visible rows close
        // up.
        labelDescription.setVisibility(GONE);
        labelServer.setVisibility(GONE);
        fieldServer.setVisibility(GONE);
        labelPort.setVisibility(GONE);
        fieldPort.setVisibility(GONE);
        labelCommand.setVisibility(GONE);
        fieldCommand.setVisibility(GONE);

        LinearLayout buttonRow = new LinearLayout(context);
        LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        buttonRow.setLayoutParams(rowParams);
        // These margins still apply although they are set after setLayoutParams, because the row
        // keeps this same params object rather than a copy.
        rowParams.topMargin    = 5;
        rowParams.leftMargin   = 5;
        rowParams.bottomMargin = 5;
        rowParams.rightMargin  = 5;
        
        buttonRow.setOrientation(HORIZONTAL);

        config = new Button(context);
        config.setText("Configura");
        config.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonRow.addView(config);
        
        TextView spacer =  new TextView(context);
    	spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	
    	// The spacer's params are fetched back and given weight 1, so it absorbs all width left in
    	// the row; with both buttons at wrap size, Configura ends up at the left edge and Connetti
    	// at the right.
    	LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams)spacer.getLayoutParams();
    	spacerParams.weight = 1.0f;

    	buttonRow.addView(spacer);

        connetti = new Button(context);
        connetti.setText("Connetti");
        connetti.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonRow.addView(connetti);
        
        // One shared ColorStateList colours every label, hidden ones included, so they all follow
        // the same state colours.
        ColorStateList labelColors = MDecorationView.getLabelColors(context);
        
        labelDescription.setTextColor(labelColors);
        labelServer.setTextColor(labelColors);
        labelPort.setTextColor(labelColors);
        labelCommand.setTextColor(labelColors);
        labelLoginPass.setTextColor(labelColors);
        labelPasswordPass.setTextColor(labelColors);
        labelLogin.setTextColor(labelColors);
        labelPassword.setTextColor(labelColors);

        config.setBackgroundDrawable(MDecorationView.getButtonBackgroundColors());
        config.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);

        connetti.setBackgroundDrawable(MDecorationView.getButtonBackgroundColors());
        connetti.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);

        addView(buttonRow);
	}

	/**
	 * Debug wiring for the OS login and password fields and the connect button. Focus listeners
	 * log each focus gain and loss; the login text is logged in full, the password only by length.
	 * When the login field loses focus holding exactly "42", or the keyboard's Next action is
	 * pressed with that text, focus is requested back onto it; the Done action on the password
	 * field moves focus to the login field. The editor listeners return true only in those cases,
	 * consuming the action. All three touch listeners forward to onChildTouch.
	 */
	private void debugFocusEvents() 
	{
        fieldLogin.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
        	public void onFocusChange(final View view, boolean hasFocus) 
        	{
        		String text = fieldLogin.getText().toString();

        		// Any call that is not a gain on this same field, a loss included, takes the else
        		// branch.
        		if ((view == fieldLogin) && hasFocus)
        		{
	        		Log.e("MobileDesk", Log.getStackTraceString(new Exception("onFocusChange focus")));
	        		Log.e("MobileDesk", "Focus campo " + TEXT_USER_OS + ": '" + text + "' (" + text.length() + " caratteri)");
        		}
        		else
        		{
	        		Log.e("MobileDesk", Log.getStackTraceString(new Exception("onFocusChange blur")));
	        		Log.e("MobileDesk", "Blur campo " + TEXT_USER_OS + ": '" + text + "' (" + text.length() + " caratteri)");
	        		if (text.equals("42"))
	        		{
	        			// The focus request is posted rather than run inline, so it executes from
	        			// the message queue after the current focus change has been dispatched.
	        			fieldLogin.post(new Runnable() 
	        	        {
	        	            public void run() 
	        	            {
					        	boolean rc;

					        	rc = fieldLogin.requestFocusFromTouch();

					        	Log.e("MobileDesk", "requestFocusFromTouch() onFocusChange: " + rc);
	        	            }
	        	        });
	        		}
        		}
        	}
        });
        
        fieldPassword.setOnFocusChangeListener(new OnFocusChangeListener() 
        {
        	public void onFocusChange(final View view, boolean hasFocus) 
        	{
        		String text = fieldPassword.getText().toString();

        		if ((view == fieldPassword) && hasFocus)
        		{
	        		Log.e("MobileDesk", "Focus campo " + TEXT_PASSWORD_OS + ": (" + text.length() + " caratteri)");
        		}
        		else
        		{
	        		Log.e("MobileDesk", "Blur campo " + TEXT_PASSWORD_OS + ": (" + text.length() + " caratteri)");
	        		if (text.equals("42"))
	        		{
	        		}
        		}
        	}
        });

        fieldLogin.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;

                if ((actionId  == EditorInfo.IME_ACTION_NEXT) &&
                    (fieldLogin.getText().toString().equals("42")))
                {
		        	boolean rc = fieldLogin.requestFocusFromTouch();
		
		        	Log.e("MobileDesk", "requestFocusFromTouch() onEditorAction: " + rc);
		        	handled = true;
                }
                return handled;
            }
        });

        fieldPassword.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;

                Log.e("MobileDesk", "onEditorAction " + actionId);
                // A fresh Exception is built only to log the current call stack; nothing is
                // thrown.
                Log.e("MobileDesk", "onEditorAction " + Log.getStackTraceString(new Exception("Simulazione eccezione")));

                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                	boolean rc = fieldLogin.requestFocusFromTouch();

                	Log.e("MobileDesk", "requestFocusFromTouch() onEditorAction: " + rc);
                    handled = true;
                }
                return handled;
            }
        });

        fieldLogin.setOnTouchListener(new OnTouchListener() 
        {
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
                // Returning the helper's result keeps the touch unconsumed, so the field still
                // handles it normally.
                return onChildTouch(view, motionEvent);
            }
        });
        
        fieldPassword.setOnTouchListener(new OnTouchListener() 
        {
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
                return onChildTouch(view, motionEvent);
            }
        });
        
        connetti.setOnTouchListener(new OnTouchListener() 
        {
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
                return onChildTouch(view, motionEvent);
            }
        });
        
	}
	
    /**
     * Each call constructs a new view and decoration and overwrites both static fields; the caller
     * receives the decoration, which wraps the login view.
     */
    static public MDecorationView getLoginViewWithDecoration(Context context)
    {
    	singleton = new MLoginView(context);
    	singletonDecoration = new MDecorationView(context, singleton);
    	return singletonDecoration;
    }
    
    /**
     * On ACTION_DOWN it compares the touch's screen coordinates with the view's visible rectangle,
     * also in screen coordinates, and logs when a focusable view gets a touch outside that
     * rectangle. It always returns false, so listeners that delegate here never consume the event.
     */
    private boolean onChildTouch(View view, MotionEvent motionEvent) 
    {
    	int action = motionEvent.getAction();
    	
    	if (action == MotionEvent.ACTION_DOWN)
    	{
    		// Verifica se le coordinate assolute di tocco ricadono all'interno del rettangolo che delimita la vista
        	Rect viewRect = new Rect();
        	view.getGlobalVisibleRect(viewRect);
        	
        	Log.e("MobileDesk", "Touch su " + view);
        	// Raw coordinates are floats truncated to int; a touch at x 120.7 is tested as column
        	// 120.
        	if (! viewRect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY()))
        	{
        		if (view.isFocusable())
        			Log.e("MobileDesk", "Touch su elemento focusable: " + view);
        	}
        }
        
        return false;
    }
    
	/**
	 * Returns the same white that the constructor sets as background.
	 */
	public int getBackgroundColor() 
	{
		return Color.WHITE;
	}

	public String getCommand()
	{
		return fieldCommand.getText().toString();
	}
	
	/**
	 * Returns an empty string if the field is null; the constructor assigns all these fields, so
	 * on a built view the typed text is returned.
	 */
	public String getLogin()
	{
		return fieldLogin != null ? fieldLogin.getText().toString() : "";
	}

	public String getLoginPass()
	{
		return fieldLoginPass != null ? fieldLoginPass.getText().toString() : "";
	}

	public String getPassword()
	{
		return fieldPassword != null ? fieldPassword.getText().toString() : "";
	}

	public String getPasswordPass()
	{
		return fieldPasswordPass != null ? fieldPasswordPass.getText().toString() : "";
	}

	/**
	 * Unlike the login getters there is no null check here; the value is whatever setParameters
	 * wrote or the user typed, even though the field is hidden.
	 */
	public String getPort()
	{
		return fieldPort.getText().toString();
	}

	public String getServer()
	{
		return fieldServer.getText().toString();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Each call installs a new click listener, replacing the previous one; the runnable is
	 * dereferenced only on a click, so a null runnable fails then, not here.
	 */
	public void setConfigRunnable(final Runnable runnable)
	{
	    config.setOnClickListener(
	    		new View.OnClickListener() 
	    		{
	    			public void onClick(View view) 
	    			{
	    				runnable.run();
	    			} 
	    		});
	}
	
	public void setConnettiRunnable(final Runnable runnable)
	{
	    connetti.setOnClickListener(
	    		new View.OnClickListener() 
	    		{
	    			public void onClick(View view) 
	    			{
	    				runnable.run();
	    			} 
	    		});
	}
	
	public void setParameters(String server, String port, String command, String login, String loginPass)
	{
    	fieldServer.setText(server);
    	fieldPort.setText(port);
    	fieldCommand.setText(command);
    	fieldLoginPass.setText(loginPass);
    	fieldLogin.setText(login);
    	
		String address = server + ":" + port;
    	labelDescription.setText("Connessione a " + address);

    	help.setText(Html.fromHtml(TEXT_HELP + " <b>" + address + "</b>" + TEXT_HELP_SUFFIX));
	}
}
