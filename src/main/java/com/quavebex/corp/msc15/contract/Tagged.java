/*
 * Empty interface with no methods; implementers gain only the type, nothing to implement.
 */
package com.quavebex.corp.msc15.contract;

public interface Tagged {
}
