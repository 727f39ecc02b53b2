/*
 * Passes the tapped button's label text to the owning fragment's handleActionSelected, so the
 * visible label itself identifies the chosen action.
 */
package com.quavebex.encuestasV2.dialogs;

import android.view.View;
import android.widget.Button;

class AnswerClickListener implements View.OnClickListener {

    final FormListFragment fragment;

    AnswerClickListener(FormListFragment formListFragment) {
        fragment = formListFragment;
    }

    @Override
    public void onClick(View view) {
        // The cast means this listener works only on Button views; any other view throws
        // ClassCastException.
        fragment.handleActionSelected(((Button)view).getText().toString());
    }
}
