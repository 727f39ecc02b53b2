/*
 * Declares no members; DynamicArrayAdapter implements it as a type marker.
 */
package com.quavebex.corp.msc15.menu.dynamicgrid;

public interface ReorderableAdapter {
}
