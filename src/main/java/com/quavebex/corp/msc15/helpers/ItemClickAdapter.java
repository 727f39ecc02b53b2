package com.quavebex.corp.msc15.helpers;

import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Forwards the list callback to an OnItemClickListener with a null parent and
 * dialog.getSelectedIndex() as id. The listener must be non-null.
 */
class ItemClickAdapter implements MaterialDialog.ListCallback {

	final AdapterView.OnItemClickListener listener;

	ItemClickAdapter(AppHelper appHelper, AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
		listener.onItemClick(null, itemView, position, dialog.getSelectedIndex());
	}
}
