package com.quavebex.corp.msc15.helpers;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The click reaches the listener only when it is non-null, with dialog.getView() as the view.
 */
class ButtonClickCheckedAdapter implements MaterialDialog.SingleButtonCallback {
	final View.OnClickListener listener;

	ButtonClickCheckedAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		if(listener != null) listener.onClick(dialog.getView());
	}

}
