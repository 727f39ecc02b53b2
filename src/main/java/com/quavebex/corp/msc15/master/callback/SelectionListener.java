/*
 * Callback that receives the record of type T that a user selected.
 */
package com.quavebex.corp.msc15.master.callback;

public interface SelectionListener<T> {
    void onSelect(T record);
}
