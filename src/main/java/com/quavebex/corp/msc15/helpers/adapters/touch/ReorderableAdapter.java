/*
 * Marker interface with no methods, used as ReorderCallback's adapter type.
 */
package com.quavebex.corp.msc15.helpers.adapters.touch;

public interface ReorderableAdapter {
}
