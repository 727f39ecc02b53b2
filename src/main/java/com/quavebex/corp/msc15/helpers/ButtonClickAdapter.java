package com.quavebex.corp.msc15.helpers;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Forwards the click with dialog.getView() as the view and drops which. A null listener makes
 * the click a no-op.
 */
class ButtonClickAdapter implements MaterialDialog.SingleButtonCallback {
	final View.OnClickListener listener;

	ButtonClickAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		if(listener != null) listener.onClick(dialog.getView());
	}
}
