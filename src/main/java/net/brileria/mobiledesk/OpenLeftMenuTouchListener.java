/*
 * Opens the activity's options menu whenever a touch event reaches the widget given to the
 * constructor, and consumes only that widget's events.
 */
package net.brileria.mobiledesk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class OpenLeftMenuTouchListener implements View.OnTouchListener {
	private final TextView	openLeftMenuWidget;

	OpenLeftMenuTouchListener(TextView widget) {
		openLeftMenuWidget = widget;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = false;

		// Riconosce se il TAP è sul menu
		if (v == openLeftMenuWidget) {
			// Every action (down, move, up) on the widget calls this again.
			MGlobal.getActivity().openOptionsMenu();

			res = true;
		}

		// Returning false lets other views handle their own touches.
		return res;
	}
}
