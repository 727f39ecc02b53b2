/*
 * Callback that receives one record of type T when an action happens on it.
 */
package com.quavebex.corp.msc15.master.callback;

public interface ActionListener<T> {
    void onAction(T record);
}
