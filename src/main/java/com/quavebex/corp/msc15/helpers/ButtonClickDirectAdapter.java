package com.quavebex.corp.msc15.helpers;

import android.view.View;

/**
 * There is no null check here, so the listener must be non-null or the callback throws.
 */
class ButtonClickDirectAdapter implements e.a.a.g_2.j_2 {
	final View.OnClickListener listener;

	ButtonClickDirectAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, e.a.a.b which) {
		listener.onClick(dialog.h());
	}


}
