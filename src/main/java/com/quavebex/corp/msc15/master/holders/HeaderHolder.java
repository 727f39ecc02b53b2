/*
 * Holds the header row's spacer view and a position field this class never sets.
 */
package com.quavebex.corp.msc15.master.holders;

import android.view.View;

import corp.msc.pro.R;

public class HeaderHolder {
    public int position;
    public View spaceView;
    public HeaderHolder(View view) {
        spaceView = view.findViewById(R.id.space);
    }
}
