/*
 * Builds an Android login form in code (a title bar, help text, a hidden domain field, user and
 * password inputs, and a Configura/Connetti button row) and wraps it in an MDecorationView through
 * a static factory. The factory keeps the new form and its decoration in static fields, replacing
 * the previous pair on each call. Callers attach click actions with the runnable setters, fill the
 * form and pick the help wording with setParameters, and read typed values back through the
 * getters. setParameters can hide the login row, and its long-press handler depends on the values
 * passed in that call.
 */
package net.brileria.predesk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brileria.mobiledesk.MDecorationView;

public class MPreDeskLoginView extends LinearLayout {
	
	/**
	 * Hold the form and decoration from the most recent factory call; each call overwrites both.
	 */
	private static MPreDeskLoginView singleton;
	private static MDecorationView singletonDecoration;
	
	private Button title, config, connetti;
	private TextView help, labelDescription, labelLogin, labelPassword;
	private EditText fieldLogin, fieldPassword, fieldDominio;
	
	public static final String TEXT_TITLE = "ACCESSO A BRILERIA LIVE";
	public static final String TEXT_HELP = "Inserire le credenziali al Dominio";
	public static final String TEXT_ALIAS_MULTIUTENTE_HELP = "Inserire le credenziali di";
	public static final String TEXT_ALIAS_MONOUTENTE_HELP = "Inserire la password di";
	
	static {
		singleton = null;
		singletonDecoration = null;
	}

	
	/**
	 * The constructor is private, so this is the only way to obtain the form; callers get the
	 * decoration wrapper and never receive the inner form itself.
	 */
	public static MDecorationView getPreDeskLoginViewWithDecoration( Context context ) {
		singleton = new MPreDeskLoginView( context );
		singletonDecoration = new MDecorationView( context, singleton );
		return singletonDecoration;
	}

	
	private MPreDeskLoginView( Context context ) {
		super( context );
		
		// Fills the parent in both directions so the form takes the whole decorated area.
		LayoutParams lparams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		setLayoutParams( lparams );
		
		setOrientation( LinearLayout.VERTICAL );
		
		// A Button is used as the header bar, left-aligned, with the decoration's button colours.
		title = new Button( context );
		title.setText( "ACCESSO A BRILERIA LIVE" );
		title.setBackgroundColor( MDecorationView.BUTTON_BACKGROUND_COLOR );
		title.setTextColor( MDecorationView.BUTTON_FOREGROUND_COLOR );
		title.setGravity( Gravity.LEFT );
		
		addView( title );

		// Placeholder help text; setParameters always replaces it with HTML text.
		help = new TextView( context );
		help.setText( "Inserire le credenziali al Dominio" );
		// This plain colour is later overridden by the label colour state list set at the end of
		// the constructor.
		help.setTextColor( MDecorationView.LABEL_COLOR );
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		llp.leftMargin = 5;
		llp.bottomMargin = 5;
		help.setLayoutParams( llp );
		
		addView( help );
		
		setBackgroundColor( Color.WHITE );
		
		TextView labelDominio = new TextView( context );
		labelDominio.setText( "Dominio" );
		
		fieldDominio = new EditText( context );
		fieldDominio.setText( "" );
		fieldDominio.setSingleLine();
		
		labelLogin = new TextView( context );
		labelLogin.setText( "Utente" );
		
		fieldLogin = MDecorationView.createInputField( context );
		
		labelPassword = new TextView( context );
		labelPassword.setText( "Password" );
		
		fieldPassword = MDecorationView.createInputField( context, true );

		labelDescription = new TextView( context );

		addView( labelDescription );
		
		addView( labelDominio );
		addView( fieldDominio );

		addView( labelLogin );
		addView( fieldLogin );
		addView( labelPassword );
		addView( fieldPassword );
		
		// The description, domain label and domain field start hidden; getDominio still returns
		// whatever setParameters wrote into the hidden field.
		labelDescription.setVisibility( View.GONE );
		labelDominio.setVisibility( View.GONE );
		fieldDominio.setVisibility( View.GONE );
		
		LinearLayout buttonLayout = new LinearLayout( context );
		LayoutParams llparams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
		buttonLayout.setLayoutParams( llparams );
		buttonLayout.setOrientation( LinearLayout.HORIZONTAL );
		
		config = new Button( context );
		config.setText( "Configura" );
		config.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		buttonLayout.addView( config );
		
		// weighted spacer pushes "Connetti" to the right edge
		TextView spacer = new TextView( context );
		// Weight 1 lets the spacer absorb the row's free width.
		spacer.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		( (LayoutParams) spacer.getLayoutParams() ).weight = 1;
		buttonLayout.addView( spacer );
		
		connetti = new Button( context );
		connetti.setText( "Connetti" );
		connetti.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		buttonLayout.addView( connetti );
		
		// The casts hold because each button was given LinearLayout.LayoutParams, which the
		// unqualified LayoutParams name resolves to inside this subclass.
		LayoutParams lplp = (LayoutParams) config.getLayoutParams();
		lplp.topMargin = 5;
		lplp.leftMargin = 5;
		lplp.bottomMargin = 5;
		lplp.rightMargin = 5;
		
		lplp = (LayoutParams) connetti.getLayoutParams();
		lplp.topMargin = 5;
		lplp.leftMargin = 5;
		lplp.bottomMargin = 5;
		lplp.rightMargin = 5;
		
		addView( buttonLayout );
		
		// Applied after the labels were added, so these shared label parameters replace the
		// defaults each label got from addView.
		labelDescription.setLayoutParams( MDecorationView.getLabelLayoutParams() );
		labelDominio.setLayoutParams( MDecorationView.getLabelLayoutParams() );
		labelLogin.setLayoutParams( MDecorationView.getLabelLayoutParams() );
		labelPassword.setLayoutParams( MDecorationView.getLabelLayoutParams() );

		// One colour state list is shared by the help text and all four labels.
		ColorStateList colors = MDecorationView.getLabelColors( context );
		help.setTextColor( colors );
		labelDescription.setTextColor( colors );
		labelDominio.setTextColor( colors );
		labelLogin.setTextColor( colors );
		labelPassword.setTextColor( colors );
		
		// Both buttons use the decoration's background drawable instead of the platform button
		// style.
		config.setBackgroundDrawable( MDecorationView.getButtonBackgroundColors() );
		config.setTextColor( MDecorationView.BUTTON_FOREGROUND_COLOR );
		connetti.setBackgroundDrawable( MDecorationView.getButtonBackgroundColors() );
		connetti.setTextColor( MDecorationView.BUTTON_FOREGROUND_COLOR );
	}

	
	public String getDominio() {
		return fieldDominio.getText().toString();
	}

	
	public String getLabelLogin() {
		return labelLogin.getText().toString();
	}

	
	public String getLabelPassword() {
		return labelPassword.getText().toString();
	}

	
	public String getLogin() {
		return fieldLogin.getText().toString();
	}

	
	public String getPassword() {
		return fieldPassword.getText().toString();
	}

	
	/**
	 * Each call replaces the previous click listener; the runnable runs on the click with no null
	 * check, so it must not be null.
	 */
	public void setConfigRunnable( final Runnable runnable ) {
		config.setOnClickListener( new android.view.View.OnClickListener() {
			public void onClick( View v ) {
				runnable.run();
			}
		} );
	}

	
	/**
	 * Same contract as setConfigRunnable, for the Connetti button.
	 */
	public void setConnettiRunnable( final Runnable runnable ) {
		MDecorationView decoration = singletonDecoration;
		connetti.setOnClickListener( new android.view.View.OnClickListener() {
			public void onClick( View v ) {
				runnable.run();
			}
		} );
	}

	
	/**
	 * Writes all three input fields first, then chooses the help text: alias wording when
	 * isDomainPredesks is true, otherwise the generic prompt with the domain in bold.
	 */
	public void setParameters( final String login, final String dominioString, String password, boolean isDomainPredesks, boolean isSingleUser, final String alias ) {
		fieldDominio.setText( dominioString );
		fieldLogin.setText( login );
		fieldPassword.setText( password );
		
		// The description label stays hidden, but its text tracks the domain passed here.
		labelDescription.setText( "Connessione a Brileria Live : " + dominioString );
		
		final String html;
		
		// For example, alias "a", single user, login "u", domain "d" gives "Inserire la password
		// di <b>a</b>" with the login row hidden; a long press then appends the domain and login
		// suffix.
		if ( isDomainPredesks ) {
			final String loginString;
			// A blank login or a multi-user setup leaves loginString empty and the login field
			// visible. Otherwise the field is hidden and the login joins the long-press suffix.
			// For example, domain "d" and login "u" give " (alias di <b>d u</b>)".
			if ( login == null || login.trim().length() == 0 || !isSingleUser ) {
				loginString = "";
				html = TEXT_ALIAS_MULTIUTENTE_HELP + " <b>" + alias + "</b>";
			}
			else {
				labelLogin.setVisibility( View.GONE );
				fieldLogin.setVisibility( View.GONE );
				loginString = login;
				html = TEXT_ALIAS_MONOUTENTE_HELP + " <b>" + alias + "</b>";
			}
			
			help.setText( Html.fromHtml( html ) );
			
			help.setOnLongClickListener( new View.OnLongClickListener() {
				
				public boolean onLongClick( View v ) {
					// Appends the suffix only while the domain is absent from the current text, so
					// repeated long presses add it once. Returning false leaves the long press
					// unconsumed.
					if ( help.getText().toString().indexOf( dominioString ) == -1 ) {
						String value = " (alias di <b>" + dominioString;
						if ( loginString.length() > 0 )
							value += " " + loginString;
						value += "</b>)";
						help.setText( Html.fromHtml( html + value ) );
					}
					return false;
				}
			} );
		}
		else
			help.setText( Html.fromHtml( TEXT_HELP + " <b>"+dominioString+"</b>" ) );
	}
}
