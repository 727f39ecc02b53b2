package com.quavebex.corp.msc15.helpers;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Passes dialog.getView() to the listener and ignores which. With no listener the click does
 * nothing.
 */
class ButtonClickNullSafeAdapter implements MaterialDialog.SingleButtonCallback {
	final View.OnClickListener listener;

	ButtonClickNullSafeAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		if(listener != null) listener.onClick(dialog.getView());
	}

}
