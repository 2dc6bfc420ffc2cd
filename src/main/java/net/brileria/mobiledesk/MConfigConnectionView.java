/*
 * Builds a vertical Android form in code where the user picks either a Live server (SRV record,
 * address, email/domain) or a private server (address, port, optional alias address and port),
 * then confirms through a caller-supplied Runnable. The private constructor creates every widget
 * and adds them in display order. It wires one shared check listener that keeps the Live box and
 * the hidden private box opposite and enables each group's fields to match. Callers get the view
 * only through getConfigConnectionViewWithDecoration, which keeps it and its MDecorationView
 * wrapper in static fields. They then prefill it with the setParameters methods and must register
 * a Runnable with setRunnable before Conferma can be pressed. Pressing Conferma, or the automatic
 * click armed by clickNextButtonAtShow, records userChoice and userChoiceAlias and then runs that
 * Runnable, which can read the getters.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Instances are created only through the static factory, because the constructor is private.
 */
public class MConfigConnectionView extends LinearLayout {
	
	public static final String TEXT_TITLE           = "CONFIGURAZIONE CONNESSIONE";
	
    /**
     * Shown while the Live box is checked; TEXT_HELP_LOCAL is shown while it is unchecked, as
     * chosen in checkBoxListener.
     */
    public static final String TEXT_HELP_LIVE       = "Deselezionare Live per effettuare una connessione ad un server presso l'utente";
    public static final String TEXT_HELP_LOCAL      = "Selezionare Live per effettuare una connessione ad un server presso Brileria";
    		
	/**
	 * Overwritten by each call to getConfigConnectionViewWithDecoration, so it refers to the most
	 * recently built view; singletonDecoration holds that view's wrapper.
	 */
	private static MConfigConnectionView singleton = null;
	private static MDecorationView singletonDecoration = null;
	
	// Componenti grafici
	private TextView help;
	
	private CheckBox brileriaServerCheckBox;
	private TextView labelRecordSrv;
	private EditText fieldRecordSrv;
	private TextView labelAddressLive;
	private EditText fieldAddressLive;
	private TextView labelDominio;
	private EditText fieldDominio;
	
	private CheckBox privateServerCheckBox;
	private TextView labelIndirizzo;
	private EditText fieldIndirizzo;
	private TextView labelPorta;
	private EditText fieldPorta; 
	
	private CheckBox aliasServerCheckBox;
	private TextView labelAliasIndirizzo;
	private EditText fieldAliasIndirizzo;
	private TextView labelAliasPorta;
	private EditText fieldAliasPorta;

	private Button nextButton;	
	private Button buttonLookupDns;
	
	private Button referenceButton;   // pulsante di riferimento che e' usato per determinare l'altezza dei componenti del sistema (ATTENZIONE: non deve essere visibile)
	
	/**
	 * Set by clickNextButtonAtShow and read in onWindowFocusChanged together with first, which is
	 * cleared after the automatic click so that click happens at most once per instance.
	 */
	private boolean clickNextButtonAtShow = false;
	private boolean first = true;
	
	public static final int USER_CHOICE_BRILERIA = 1;
	public static final int USER_CHOICE_PRIVATE      = 2;
	/**
	 * Stays -1 until Conferma is pressed, then holds USER_CHOICE_BRILERIA or USER_CHOICE_PRIVATE;
	 * userChoiceAlias likewise stays -1 until then and becomes USER_CHOICE_ALIAS_SI or
	 * USER_CHOICE_ALIAS_NO.
	 */
	private int userChoice = -1;	

	public static final int USER_CHOICE_ALIAS_NO     = 3;
	public static final int USER_CHOICE_ALIAS_SI     = 4;
	private int userChoiceAlias = -1;

	
	private Runnable testUrlEncodingRunnable;
	/**
	 * Run by the Conferma click listener with no null check, so it must be set through setRunnable
	 * before any click, real or simulated.
	 */
	private Runnable runnable;
	/**
	 * Optional: while this is null the DNS button does nothing.
	 */
	private Runnable dnsRunnable;
	/**
	 * One listener shared by the Live and private boxes; it tells them apart by object identity.
	 */
	private CompoundButton.OnCheckedChangeListener checkBoxListener;
	
	// CHECKSTYLE:OFF
	private MConfigConnectionView(Context context) {
		super(context);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);

        // The header is a Button only for its look; it gets no click listener.
        Button ab1 = new Button(context);
        ab1.setText(MConfigConnectionView.TEXT_TITLE);
        ab1.setBackgroundColor(MDecorationView.BUTTON_BACKGROUND_COLOR);
        ab1.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
        ab1.setGravity(Gravity.LEFT);
		this.addView(ab1);
		
		help = new TextView(context);
		help.setText("");
		help.setTextColor(MDecorationView.LABEL_COLOR);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A left margin of 5 pixels indents the help line.
		layoutParams.setMargins(3 + 2, 0, 0, 0);
		help.setLayoutParams(layoutParams);
		
		this.addView(help);
		this.setBackgroundColor(Color.WHITE);
		
		// -------------
		
		TextView connection = new TextView(context);
		connection.setText("Connessione a server"); 

		brileriaServerCheckBox = new CheckBox(context);
		brileriaServerCheckBox.setText("Live");
		labelRecordSrv = new TextView(context);
		labelRecordSrv.setText("Record SRV");
		fieldRecordSrv = MDecorationView.createInputField(context);
		labelAddressLive = new TextView(context);
		labelAddressLive.setText("Indirizzo");
		fieldAddressLive = MDecorationView.createInputField(context);
		labelDominio = new TextView(context);
		labelDominio.setText("Email/Dominio");
		fieldDominio = MDecorationView.createInputField(context);
		
		privateServerCheckBox = new CheckBox(context);
		privateServerCheckBox.setText("Brileria locale");
		// Hidden: its state is driven only by the listener and by setIsBrileriaServer.
		privateServerCheckBox.setVisibility(View.GONE);
		
		labelIndirizzo = new TextView(context);
		labelIndirizzo.setText("Indirizzo");
		fieldIndirizzo = MDecorationView.createInputField(context);
		labelPorta = new TextView(context);
		labelPorta.setText("Porta");
		fieldPorta = MDecorationView.createInputField(context);
		// Numeric keyboard for the port; getPrivateServerPort still returns the text as a String,
		// which may be empty.
		fieldPorta.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		aliasServerCheckBox = new CheckBox(context);
		aliasServerCheckBox.setText("Alias");
		
		labelAliasIndirizzo = new TextView(context);
		labelAliasIndirizzo.setText("Indirizzo alias");
		fieldAliasIndirizzo = MDecorationView.createInputField(context);
		labelAliasPorta = new TextView(context);
		labelAliasPorta.setText("Porta alias");
		fieldAliasPorta = MDecorationView.createInputField(context);
		fieldAliasPorta.setInputType(InputType.TYPE_CLASS_NUMBER);
	    
		nextButton = new Button(context);
		nextButton.setText("Conferma");
				
		// Views are added in this order, which is their top-to-bottom order on screen: Live box,
		// SRV record, DNS button, Live address, domain, private box, private address and port,
		// alias box and its fields, then the button row.
		brileriaServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
		this.addView(brileriaServerCheckBox);
		labelRecordSrv.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelRecordSrv);
        this.addView(fieldRecordSrv);
        buttonLookupDns = new Button(context);
        // Stays hidden until showAddressLive(true), which a long press on the form triggers.
        buttonLookupDns.setVisibility(View.GONE);
        buttonLookupDns.setText("DNS");
        buttonLookupDns.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if (dnsRunnable != null) {
        			dnsRunnable.run();
    	        }
        	}        
        });
        buttonLookupDns.setLayoutParams(MDecorationView.getButtonLayoutParams());
        this.addView(buttonLookupDns);
		labelAddressLive.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelAddressLive);
        this.addView(fieldAddressLive);
		labelDominio.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelDominio);
        this.addView(fieldDominio);
        
        privateServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
        this.addView(privateServerCheckBox);

        labelIndirizzo.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelIndirizzo);
        this.addView(fieldIndirizzo);
        labelPorta.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelPorta);
        this.addView(fieldPorta);
        
        aliasServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
        this.addView(aliasServerCheckBox);
        labelAliasIndirizzo.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelAliasIndirizzo);
        this.addView(fieldAliasIndirizzo);
        labelAliasPorta.setLayoutParams(MDecorationView.getLabelLayoutParams());
        this.addView(labelAliasPorta);
        this.addView(fieldAliasPorta);
        
        // Pressione prolungata: mostra i campi dell'architettura LIVE
      this.setOnLongClickListener(new OnLongClickListener() {
    	    public boolean onLongClick(View v) {
    	    	showAddressLive(true);
    	        return false;
    	    }
    	});        

        // The fields start disabled here because the listener will not run for a box that is
        // already unchecked. At startup only the Live box changes state in
        // setIsBrileriaServer(true), so the private and alias fields keep this disabled state.
        fieldRecordSrv.setEnabled(false);
		buttonLookupDns.setEnabled(false);
		fieldAddressLive.setEnabled(false);
		fieldDominio.setEnabled(false);
		
		fieldIndirizzo.setEnabled(false);
		fieldPorta.setEnabled(false);

		fieldAliasIndirizzo.setEnabled(false);
		fieldAliasPorta.setEnabled(false);
		// The alias box itself starts disabled; only checking the private box enables it.
		aliasServerCheckBox.setEnabled(false);
		
        fieldDominio.setImeOptions(MGlobal.getImeOptionsForActionDone(fieldDominio.getImeOptions()));
        
        nextButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// The choice comes from the box states at click time and is not tracked as they
        		// change.
        		if (brileriaServerCheckBox.isChecked()) { 
        			userChoice = USER_CHOICE_BRILERIA;	
            	}
            	else {
            		userChoice = USER_CHOICE_PRIVATE;	
            	}
        		
        		if (aliasServerCheckBox.isChecked()) {
        			userChoiceAlias = USER_CHOICE_ALIAS_SI;
        		}
        		else {
        			userChoiceAlias = USER_CHOICE_ALIAS_NO;
        		}
        		
        		MConfigConnectionView.this.runnable.run();        		
        	}
        });
        
        LinearLayout layout0 = new LinearLayout(context);
		layout0.setOrientation(LinearLayout.HORIZONTAL);
        
        // Pulsante di riferimento
        referenceButton = new Button(context);
        referenceButton.setText("W");
        referenceButton.setVisibility(View.INVISIBLE);
        layout0.addView(referenceButton);
        
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 5, 5, 5);
		// Right gravity pushes the row holding Conferma to the right edge of this vertical layout.
		layoutParams1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		
		layout0.addView(nextButton);
		
		layout0.setLayoutParams(layoutParams1);
		this.addView(layout0);
        		
		nextButton.getBackground();
		Drawable buttonBackground = MDecorationView.getButtonBackgroundColors();
		nextButton.setBackgroundDrawable(buttonBackground);
		nextButton.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);

		ColorStateList colorStateList = MDecorationView.getLabelColors(context);
		connection.setTextColor(colorStateList);
		labelRecordSrv.setTextColor(colorStateList);
		labelAddressLive.setTextColor(colorStateList);
		labelDominio.setTextColor(colorStateList);
		labelIndirizzo.setTextColor(colorStateList);
		labelPorta.setTextColor(colorStateList);
		labelAliasIndirizzo.setTextColor(colorStateList);
		labelAliasPorta.setTextColor(colorStateList);
		
		ColorStateList colorStateList1 = MDecorationView.getCheckBoxColors(context);
		brileriaServerCheckBox.setTextColor(colorStateList1);
		privateServerCheckBox.setTextColor(colorStateList1);
		aliasServerCheckBox.setTextColor(colorStateList1);
		
		// --- Anonymous listener per gestire la checkbox dei due server ---
    	final TextView helpFinal = help;
    	final CheckBox brileriaServerCheckBoxFinal = brileriaServerCheckBox;
    	final CheckBox privateServerCheckBoxFinal = privateServerCheckBox;
    	final Button buttonLookupDnsFinal = buttonLookupDns;
    	final EditText fieldRecordSrvFinal = fieldRecordSrv;
    	final TextView labelRecordSrvFinal = labelRecordSrv;
    	final EditText fieldAddressLiveFinal = fieldAddressLive;
    	final TextView labelAddressLiveFinal = labelAddressLive;
    	final EditText fieldDominioFinal = fieldDominio;
    	final TextView labelDominioFinal = labelDominio;
    	
    	final EditText fieldIndirizzoFinal = fieldIndirizzo;    
    	final TextView labelIndirizzoFinal = labelIndirizzo;
    	final EditText fieldPortaFinal = fieldPorta;   
    	final TextView labelPortaFinal = labelPorta;
    	
    	final CheckBox aliasServerCheckBoxFinal = aliasServerCheckBox;    
    	final EditText fieldAliasIndirizzoFinal = fieldAliasIndirizzo;    
    	final TextView labelAliasIndirizzoFinal = labelAliasIndirizzo;
    	final EditText fieldAliasPortaFinal = fieldAliasPorta;   
    	final TextView labelAliasPortaFinal = labelAliasPorta;
    	
    	checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
    			if (buttonView == brileriaServerCheckBoxFinal) {
    				fieldRecordSrvFinal.setEnabled(isChecked);
    				buttonLookupDnsFinal.setEnabled(isChecked);
    				labelRecordSrvFinal.setEnabled(isChecked);
    				fieldAddressLiveFinal.setEnabled(isChecked);
    				labelAddressLiveFinal.setEnabled(isChecked);
    				fieldDominioFinal.setEnabled(isChecked);
    				labelDominioFinal.setEnabled(isChecked);
    				
    				// Setting the private box to the opposite state fires this listener again for
    				// that box, which sets the Live box back to isChecked; the Live box already
    				// has that state, so CompoundButton fires no further change and the exchange
    				// stops after one round. Example: checking Live unchecks private, and
    				// private's call sets Live checked again, which changes nothing.
    				privateServerCheckBoxFinal.setChecked(!isChecked);
    				if (!isChecked) {
    			    	helpFinal.setText(TEXT_HELP_LOCAL);
    				}
    				else {
    					helpFinal.setText(TEXT_HELP_LIVE);
    				}
    			}
    			else if (buttonView == privateServerCheckBoxFinal) {
    				fieldIndirizzoFinal.setEnabled(isChecked);
    				labelIndirizzoFinal.setEnabled(isChecked);
    				fieldPortaFinal.setEnabled(isChecked);
    				labelPortaFinal.setEnabled(isChecked);
    				
    				brileriaServerCheckBoxFinal.setChecked(!isChecked);
    				
    				// The alias controls follow the private box, so they can be used only for a
    				// private connection.
    				aliasServerCheckBoxFinal.setEnabled(isChecked);
    				fieldAliasIndirizzoFinal.setEnabled(isChecked);
    				labelAliasIndirizzoFinal.setEnabled(isChecked);
    				fieldAliasPortaFinal.setEnabled(isChecked);
    				labelAliasPortaFinal.setEnabled(isChecked);
    			}
    		}			
    	};
    	// ---
    	
		brileriaServerCheckBox.setOnCheckedChangeListener(checkBoxListener);
		privateServerCheckBox.setOnCheckedChangeListener(checkBoxListener);		 
		setIsBrileriaServer(true); // Il default iniziale e' sempre l'utilizzo del server Brileria
		// By default only the domain field of the Live group stays visible; SRV, DNS and Live
		// address appear on a long press, and the alias group appears only when
		// setParametersPrivateServerAlias receives both values.
		showAddressLive(false);
		showAlias(false);
	}
	// CHECKSTYLE:ON
	
	public static MDecorationView getConfigConnectionViewWithDecoration(Context context) {
		// Each call builds a new view and wrapper and replaces both static references; the
		// returned wrapper is what goes on screen.
		singleton = new MConfigConnectionView(context);		
		singletonDecoration = new MDecorationView(context, singleton) ;
		return  singletonDecoration;
	}
	
	public void setTabletVersion(boolean isTablet) {
		// Delegates to the static wrapper from the latest factory call, which is the one wrapping
		// this instance only if no later instance was built.
		singletonDecoration.setTabletVersion(isTablet);
	}

	public boolean isTabletVersion() {
		return singletonDecoration.isTabletVersion();
	}

	/**
	 * Field getters return the text as typed, untrimmed; clickNextButton trims before testing for
	 * content.
	 */
	public String getDominio() {
		return fieldDominio.getText().toString();
	}
	
	public String getPrivateServerAddress() {
		return fieldIndirizzo.getText().toString();
	}
	
	public String getPrivateServerPort() {
		return fieldPorta.getText().toString();
	}
	
	public String getRecordSrv() {
		return fieldRecordSrv.getText().toString();
	}

	public String getIndirizzoLive() {
		return fieldAddressLive.getText().toString();
	}
	
	/**
	 * Label getters return the captions set in the constructor, for example "Email/Dominio" here.
	 */
	public String getLabelDominio() {
		return labelDominio.getText().toString();
	}
	
	public String getLabelPrivateServerAddress() {
		return labelIndirizzo.getText().toString();
	}
	
	public String getLabelPrivateServerPort() {
		return labelPorta.getText().toString();
	}
	
	public String getLabelRecordSrv() {
		return labelRecordSrv.getText().toString();
	}
	
	public String getLabelPrivateServerAliasAddress() {
		return labelAliasIndirizzo.getText().toString();
	}
	
	public String getLabelPrivateServerAliasPort() {
		return labelAliasPorta.getText().toString();
	}

	public String getPrivateServerAliasAddress() {
		return fieldAliasIndirizzo.getText().toString();
	}
	
	public String getPrivateServerAliasPort() {
		return fieldAliasPorta.getText().toString();
	}
	
	public void setParametersPrivateServer(String address, String port) {
		fieldIndirizzo.setText(address);
		fieldPorta.setText(port);
		// Switches to private mode only when both values are non-empty; otherwise the fields are
		// filled but the current mode stays. Example: ("h", "") leaves Live selected.
		if ((address != null) && (address.length() > 0) && (port != null) && (port.length() > 0)) {
			setIsBrileriaServer(false);
		}
	}
	
	public void setParametersBrileriaServer(String recordSrv, String addressLive, String dominio) {
		fieldRecordSrv.setText(recordSrv);
		fieldAddressLive.setText(addressLive);
		fieldDominio.setText(dominio);
		// Only the domain decides the switch to Live, so the SRV record and address may be empty.
		// When both parameter setters are called with data, the later call picks the mode.
		if ((dominio != null) && (dominio.length() > 0)) {
			setIsBrileriaServer(true);
		}
	}
	
	public void setParametersPrivateServerAlias(String address, String port, boolean isActive) {
		fieldAliasIndirizzo.setText(address);
		fieldAliasPorta.setText(port);
		// The box is checked even while it is disabled or hidden; Conferma reports
		// USER_CHOICE_ALIAS_SI whenever it is checked, whatever its visibility.
		aliasServerCheckBox.setChecked(isActive);
		// The alias fields become visible only when both values are non-empty; this method does
		// not hide them, so any earlier visibility is kept.
		if ((address != null) && (address.length() > 0) && (port != null) && (port.length() > 0)) {
			showAlias(true);
		}
	}
	
	public void setIndirizzoLive(String value) {
		fieldAddressLive.setText(value);
	}
	
	// Visualizza i campi per l'architettura LIVE
	public void showAddressLive(boolean enable) {	
		if (enable) {
			if (buttonLookupDns != null) buttonLookupDns.setVisibility(View.VISIBLE);
			labelRecordSrv.setVisibility(View.VISIBLE);
			fieldRecordSrv.setVisibility(View.VISIBLE);
			labelAddressLive.setVisibility(View.VISIBLE);
			fieldAddressLive.setVisibility(View.VISIBLE);
		}
		else {
			// GONE removes these views from layout, so the fields below them move up.
			if (buttonLookupDns != null) buttonLookupDns.setVisibility(View.GONE);
			labelRecordSrv.setVisibility(View.GONE);
			fieldRecordSrv.setVisibility(View.GONE);
			labelAddressLive.setVisibility(View.GONE);		
			fieldAddressLive.setVisibility(View.GONE);
		}
	}	
	
	// Visualizza i campi per l'architettura Alias
	public void showAlias(boolean enable) {		
		if (enable) {
			aliasServerCheckBox.setVisibility(View.VISIBLE);
			labelAliasIndirizzo.setVisibility(View.VISIBLE);
			fieldAliasIndirizzo.setVisibility(View.VISIBLE);
			labelAliasPorta.setVisibility(View.VISIBLE);
			fieldAliasPorta.setVisibility(View.VISIBLE);
		}
		else {
			aliasServerCheckBox.setVisibility(View.GONE);
			labelAliasIndirizzo.setVisibility(View.GONE);
			fieldAliasIndirizzo.setVisibility(View.GONE);
			labelAliasPorta.setVisibility(View.GONE);
			fieldAliasPorta.setVisibility(View.GONE);
		}
	}	
	
	public void setIsBrileriaServer(boolean value) {
		// Checking or unchecking the Live box runs the listener, which already sets the private
		// box to the opposite state, so the second call usually finds nothing to change.
		brileriaServerCheckBox.setChecked(value);
		privateServerCheckBox.setChecked(!value);
	}
	
	/**
	 * Reflects the current Live box state whether or not Conferma has been pressed; getUserChoice
	 * reflects only the last confirmation.
	 */
	public boolean isBrileriaLive() {
		return brileriaServerCheckBox.isChecked();
	}
	
	public int getUserChoice() {
		return userChoice;
	}

	public int getUserChoiceAlias() {
		return userChoiceAlias;
	}	
	
	public int getAndroidButtonHeight() {
		// Zero until the reference button has been laid out, so call this only after the view has
		// been measured.
		int result = referenceButton.getHeight() * 1;
		MGlobal.writeLog("MobileDesk", "Altezza del pulsante di riferimento: " + result);
		return result;
	}
	
	/**
	 * Example: a domain of "  " trims to empty, so the private pair decides; address "h" with port
	 * "" gives no click, while address "h" with port "5" clicks.
	 */
	private void clickNextButton() {
		// Simula il click su Conferma solo se i parametri di connessione sono compilati
		if (getDominio().trim().length() > 0) {
			nextButton.performClick();
		}		
		else if ((getPrivateServerAddress().trim().length() > 0) && (getPrivateServerPort().trim().length() > 0)) {
			nextButton.performClick();
		}
	}
	
	public void clickNextButtonAtShow() {
		clickNextButtonAtShow = true;
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Acts only on the first focus gain after clickNextButtonAtShow has been called.
		if (clickNextButtonAtShow && hasFocus && first) {
			
			// A height above zero shows Conferma has been laid out, so performClick can run now;
			// otherwise the click waits for a layout pass.
			if (nextButton.getHeight() > 0)
			{
				clickNextButton();
				first = false;
			}
			else
			{
				// Each focus gain before layout adds another listener; the first check inside
				// keeps the click to one, and each listener removes itself once the height is
				// positive.
				ViewTreeObserver observer = nextButton.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener (){	            		
	            		@Override
	                	public void onGlobalLayout() {           
	            			if (nextButton.getHeight() > 0)
	            			{
	            				nextButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            			if (first) clickNextButton();
		            			first = false;	            				
	            			}
	                	}
	                });
				}
			}
		}
	}

	/**
	 * Static helper that attaches logging listeners to a port field and a button. Because
	 * setOnClickListener replaces the existing listener, applying it to Conferma stops userChoice
	 * from being recorded and the runnable from running.
	 */
	private static void debugFocusAndClick(final EditText fieldPorta, final Button nextButton) {
		fieldPorta.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				Log.e("MobileDesk", "----------");
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.setOnFocusChangeListener. hasFocus: " + hasFocus);
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.isFocusable: " + fieldPorta.isFocusable());
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.isFocusableInTouchMode: " + fieldPorta.isFocusableInTouchMode());
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.hasFocus: " + fieldPorta.hasFocus());
				Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.hasFocus: " + nextButton.hasFocus());
				Log.e("MobileDesk", "          ");
				// The Exception is created only to log the current call path and is never thrown.
				Log.e("MobileDesk", Log.getStackTraceString(new Exception("Simulazione eccezione per StackTrace")));
				Log.e("MobileDesk", "----------");
			}			
		});
		
		nextButton.setOnTouchListener(new OnTouchListener(){        	
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.setOnTouchListener: " + "DOWN");	
				else if (event.getAction() == MotionEvent.ACTION_UP) Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.setOnTouchListener: " + "UP");		
				return false; // Indica al sistema che il metodo onTouch NON e' terminale, per cui in questa maniera continua l'elaborazione
			}
		});
		
		nextButton.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				Log.e("MobileDesk", "----------");
			    Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.setOnFocusChangeListener: " + hasFocus);
			    Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.isFocusable: " + nextButton.isFocusable());
			    Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.isFocusableInTouchMode: " + nextButton.isFocusableInTouchMode());
				Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.hasFocus: " + nextButton.hasFocus());
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.hasFocus: " + fieldPorta.hasFocus());
				Log.e("MobileDesk", "----------");
			}    
		});				
		
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.e("MobileDesk", "----------");
				Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.setOnClickListener");
				Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.isFocusable: " + nextButton.isFocusable());
			    Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.isFocusableInTouchMode: " + nextButton.isFocusableInTouchMode());
			    Log.e("MobileDesk", System.currentTimeMillis() + " nextButton.hasFocus: " + nextButton.hasFocus());
				Log.e("MobileDesk", System.currentTimeMillis() + " fieldPorta.hasFocus: " + fieldPorta.hasFocus());
				Log.e("MobileDesk", "          ");
				Log.e("MobileDesk", Log.getStackTraceString(new Exception("Simulazione eccezione per StackTrace")));
				Log.e("MobileDesk", "----------");
			}
		});
	}

	/**
	 * When this Runnable runs from Conferma, userChoice and userChoiceAlias have already been
	 * updated for that click.
	 */
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
	
	/**
	 * May be null, in which case the DNS button does nothing.
	 */
	public void setDNSRunnable(Runnable runnable) {
		this.dnsRunnable = runnable;
	}
	
	public void setTestUrlEncodingRunnable(Runnable runnable) {
		this.testUrlEncodingRunnable = runnable;
	}
}
