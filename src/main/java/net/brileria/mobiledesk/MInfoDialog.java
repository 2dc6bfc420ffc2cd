/*
 * Shows a text dialog with an Ok button and a neutral button whose role depends on isAdvanced.
 * When it is true, the message is MSession.getSystemInfo for the current session, and the neutral
 * button closes this dialog and opens a second one with isAdvanced false and the lowercased label
 * added to the title. That second dialog shows MGlobal.getAdvancedInfo, and its neutral button
 * copies the message to the clipboard. Showing and dismissing go through the activity from
 * MGlobal.getActivity().
 */
package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.KeyEvent;

public class MInfoDialog extends AlertDialog {
	private static final String ADVANCED = "Avanzate";
	/**
	 * Kept so the neutral buttons can reuse the title and message after construction.
	 */
	private String titleCopy = null;
	private CharSequence messageCopy = null;
	
	public MInfoDialog(Context context, boolean isAdvanced, String title) {
		super(context);
		setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MGlobal.getActivity().dismissCurrentDialog(MInfoDialog.this);
				}
			});
		setTitle(title);
		titleCopy = title;
		
		// Gestisce BACK
		OnKeyListener keyListener = new OnKeyListener() {
			// Only the release of BACK is handled, by clicking Ok so it dismisses through the
			// activity like a tap; any other key returns false.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = true;
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					MInfoDialog.this.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				} else {
					result = false;
				}
				return result;
			}
		};
		setOnKeyListener(keyListener);
		
		// AlertDialog buttons must be set before the dialog is shown, so this runs in the
		// constructor.
		setAdvancedButton(isAdvanced);
		if (isAdvanced) {
			messageCopy = MSession.getSystemInfo(MGlobal.currentSession);
			setMessage(messageCopy);
		} else {
			messageCopy = MGlobal.getAdvancedInfo();
			setMessage(messageCopy);
		}
	}
	public void setAdvancedButton(boolean isAdvanced) {
		if (isAdvanced) {
			setButton(DialogInterface.BUTTON_NEUTRAL, ADVANCED, new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					MGlobal.getActivity().dismissCurrentDialog(MInfoDialog.this);
					
					MInfoDialog dialog2 = new MInfoDialog(getContext(), false,  titleCopy + " " + ADVANCED.toLowerCase());
					MGlobal.getActivity().showCurrentDialog(dialog2);
				}
			});
		} else {
			setButton(DialogInterface.BUTTON_NEUTRAL, "Copia", new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					MGlobal.getActivity().dismissCurrentDialog(MInfoDialog.this);
					
		            ClipboardManager cm = (ClipboardManager)MGlobal.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		            // Copies the message captured at construction.
		            cm.setText(messageCopy);
				}
			});
		}
	}
}
