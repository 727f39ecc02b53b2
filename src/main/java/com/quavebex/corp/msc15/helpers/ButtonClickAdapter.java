package com.quavebex.corp.msc15.helpers;

import android.view.View;

/**
 * Forwards the click with dialog.h() as the view and drops which. A null listener makes the click
 * a no-op.
 */
class ButtonClickAdapter implements e.a.a.g_2.j_2 {
	final View.OnClickListener listener;

	ButtonClickAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, e.a.a.b which) {
		if(listener != null) listener.onClick(dialog.h());
	}
}
