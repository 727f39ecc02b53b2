package com.quavebex.corp.msc15.helpers;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards the list callback to an OnItemClickListener with a null parent and dialog.f() as id.
 * The listener must be non-null.
 */
class ItemClickAdapter implements e.a.a.g_2.e_2 {

	final AdapterView.OnItemClickListener listener;

	ItemClickAdapter(AppHelper appHelper, AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, View itemView, int position, CharSequence text) {
		listener.onItemClick(null, itemView, position, dialog.f());
	}
}
