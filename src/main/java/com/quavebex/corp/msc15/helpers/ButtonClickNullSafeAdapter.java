package com.quavebex.corp.msc15.helpers;

import android.view.View;

/**
 * Passes dialog.h() to the listener and ignores which. With no listener the click does nothing.
 */
class ButtonClickNullSafeAdapter implements e.a.a.g_2.j_2 {
	final View.OnClickListener listener;

	ButtonClickNullSafeAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, e.a.a.b which) {
		if(listener != null) listener.onClick(dialog.h());
	}

}
