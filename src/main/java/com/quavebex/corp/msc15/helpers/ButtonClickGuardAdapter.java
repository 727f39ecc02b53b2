package com.quavebex.corp.msc15.helpers;

import android.view.View;

/**
 * Calls the listener with dialog.h() when one is set. The which argument is not forwarded.
 */
class ButtonClickGuardAdapter implements e.a.a.g_2.j_2 {
	final View.OnClickListener listener;

	ButtonClickGuardAdapter(AppHelper appHelper, View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(e.a.a.g_2 dialog, e.a.a.b which) {
		if(listener != null) listener.onClick(dialog.h());
	}


}
