package com.quavebex.corp.msc15.modulemenu;

/**
 * Has no methods. ModuleListAdapter casts its listener to MenuBuilder to deliver clicks.
 */
public interface ModuleSelectListener<T> {
}
