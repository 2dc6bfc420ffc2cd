/*
 * A horizontal progress dialog for file transfers that accepts sizes beyond int range.
 * setMaxLongValue chooses exact mode when the size fits an int, or a 0 to 100 percentage scale
 * otherwise. setProgressLongValue converts to that scale, so the maximum must be set first. The
 * back key and touches outside the dialog do not close it. Optional debug timing between show and
 * dismiss logs the duration and the rate.
 */
package net.brileria.mobiledesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class MFileTransferDialog extends ProgressDialog {

	private boolean isDebugTransferRate = false;

	private long startTimeMillis;
	private long maxLongValue;
	private long currentLongValue;

	/**
	 * Set only by setMaxLongValue; it decides how progress values are scaled.
	 */
	private boolean isMaxValueMinOfIntegerMaxValue; // lavora solo con Integer

	private boolean _isTemporary = false;

	public MFileTransferDialog(Context X_context) {
		super(X_context);

		setTitle("Trasferimento file");
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Non permette di chiudere col tasto back
		setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey (DialogInterface X_dialog, int X_keyCode, KeyEvent X_event)
			{
				// Returning true consumes the back key's release, so the dialog's own back
				// handling never sees it.
				return ((X_event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (X_event.getAction() == KeyEvent.ACTION_UP));
			}
		});

		// Blocca modal (solo apparentemente)
		this.setCanceledOnTouchOutside(false);
}

	@Override
	public void dismiss()
	{
		// The timing logs run only when isDebugTransferRate is true, and show stamps
		// startTimeMillis under the same flag.
		if (isDebugTransferRate)
		{
			long elapsedTimeSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;

			MGlobal.writeLogAlways("Tempo di trasferimento (in secondi): " + elapsedTimeSeconds);
			MGlobal.writeLogAlways("Dati trasferiti (in byte): " + maxLongValue);
			MGlobal.writeLogAlways("Velocit\u00e0 di trasferimento (in byte/secondo): " + (maxLongValue / elapsedTimeSeconds));
		}

		super.dismiss();
	}

	public boolean isTemporary() {
		return _isTemporary;
	}

	public void setMaxLongValue(final long X_maxLongValue)
	{
		maxLongValue = X_maxLongValue;

		// Verifica se ci rientra come int
		if (maxLongValue <= Integer.MAX_VALUE)
		{
			isMaxValueMinOfIntegerMaxValue = true;
			super.setMax((int) maxLongValue); // normal mode!
		}
		else
		{
			isMaxValueMinOfIntegerMaxValue = false;
			super.setMax(100); // percentage mode!
		}
	}

	public void setMessage(final String message) {
		super.setMessage(message);
	}

	/**
	 * Fills the bar to the stored maximum in either mode.
	 */
	public void setProgressLongMaxValue()
	{
		setProgressLongValue(maxLongValue);
	}

	public void setProgressLongValue(final long X_value)
	{
		currentLongValue = X_value;

		if (isMaxValueMinOfIntegerMaxValue) // normal mode (vs percentage mode)
		{
			super.setProgress((int) currentLongValue);
		}
		else
		{
			// Percentage mode: 750,000,000 of 3,000,000,000 gives 100 * 750,000,000 /
			// 3,000,000,000 = 25, computed in long before the cast.
			super.setProgress((int)(100 * currentLongValue / maxLongValue));
		}
	}

	/**
	 * One-way flag; nothing in this class resets it.
	 */
	public void setTemporary() {
		_isTemporary = true;
	}

	@Override
	public void show()
	{
		if (isDebugTransferRate)
		{
			startTimeMillis = System.currentTimeMillis();
		}

		super.show();
	}
}
