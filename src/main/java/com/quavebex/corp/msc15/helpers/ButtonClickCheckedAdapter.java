package com.quavebex.corp.msc15.helpers;

import android.view.View;

/**
 * The click reaches the listener only when it is non-null, with dialog.h() as the view.
 */
class ButtonClickCheckedAdapter implements e.a.a.g_2.j_2 {
	final View.OnClickListener listener;

	ButtonClickCheckedAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, e.a.a.b which) {
		if(listener != null) listener.onClick(dialog.h());
	}

}
