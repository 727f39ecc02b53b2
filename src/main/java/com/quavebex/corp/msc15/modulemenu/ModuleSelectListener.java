package com.quavebex.corp.msc15.modulemenu;

/**
 * Receives the drawer row that was tapped. ModuleListAdapter casts its listener to MenuBuilder to
 * deliver clicks.
 */
public interface ModuleSelectListener<T> {
    void onModuleSelected(Object position);
}
