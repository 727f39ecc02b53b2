package com.quavebex.corp.msc15.helpers;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Calls the listener with dialog.getView() when one is set. The which argument is not forwarded.
 */
class ButtonClickGuardAdapter implements MaterialDialog.SingleButtonCallback {
	final View.OnClickListener listener;

	ButtonClickGuardAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		if(listener != null) listener.onClick(dialog.getView());
	}


}
