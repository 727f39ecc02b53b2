/*
 * Interface with one method, isChecked, that implementers supply to return a boolean.
 */
package com.quavebex.corp.msc15.contract;

public interface Checkable {
    boolean isChecked();
}
