package com.afollestad.materialdialogs;

/**
 * Stands in for com.afollestad.materialdialogs.Theme of material-dialogs 0.9.x (core), which no
 * served registry has: LIGHT draws dark text on white, DARK light text on dark grey.
 */
public enum Theme {
    LIGHT,
    DARK
}
