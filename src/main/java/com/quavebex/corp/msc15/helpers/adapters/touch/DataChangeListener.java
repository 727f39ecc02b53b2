/*
 * Callback the widget-config adapter calls after a module is moved, added or removed.
 */
package com.quavebex.corp.msc15.helpers.adapters.touch;

public interface DataChangeListener {
    void onDataChanged();
}
