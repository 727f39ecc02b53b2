package com.afollestad.materialdialogs;

/**
 * Stands in for com.afollestad.materialdialogs.DialogAction of material-dialogs 0.9.x (core),
 * which no served registry has: the three button kinds of a MaterialDialog.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
