/*
 * Enumerates four lifecycle events, numbered 1 to 4 in the order listed.
 */
package com.quavebex.corp.msc15.actions;

public enum LifecycleEvent {
    onCreate(1),
    onResume(2),
    onPause(3),
    onDestroy(4);

    private final int code;

    LifecycleEvent(int code){
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
