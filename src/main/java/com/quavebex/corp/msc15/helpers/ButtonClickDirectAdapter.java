/*
 * Adapts a MaterialDialog button callback to a View.OnClickListener, passing dialog.getView() and
 * dropping which; the listener is called without a null check, so it must be non-null.
 */
package com.quavebex.corp.msc15.helpers;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ButtonClickDirectAdapter implements MaterialDialog.SingleButtonCallback {
	final View.OnClickListener listener;

	ButtonClickDirectAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		listener.onClick(dialog.getView());
	}


}
