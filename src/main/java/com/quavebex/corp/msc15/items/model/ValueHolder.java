/*
 * Wraps one mutable string, which is null until setValue is called.
 */
package com.quavebex.corp.msc15.items.model;

public class ValueHolder {
    String value;

    public ValueHolder() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
