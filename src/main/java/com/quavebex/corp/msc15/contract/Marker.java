/*
 * Empty interface with no methods; implementing it adds a type but no behavior.
 */
package com.quavebex.corp.msc15.contract;

public interface Marker {
}
